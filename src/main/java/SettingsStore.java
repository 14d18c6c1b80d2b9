/**
 * Holds tuning values as package-visible static ints that are not final. Any class in the package
 * can change them at run time, and later readers see the new value.
 */
final class SettingsStore {
    static int unitLimit     = 16;
    static int valueB        =  4;
    static int valueC        = 44;
    static int valueD      =  200;
    static int delayMs     =  100;
    static int valueF   =   15;

    /**
     * valueG and valueH start equal and negative.
     */
    static int valueG =  -35;
    static int valueH =  -35;
    static int valueI        =   0;
    static int valueJ     =   0;

    static int valueK       =   0;
    static int valueL      =   0;

    static int valueM        =  90;
    static int valueN      = 300;
    static int valueO        = 500;
    static int valueP   =  200;

    static int valueQ     =  105;
    static int valueR    =   0;
    /**
     * valueS through valueV rise in steps of 50, from 65 to 215.
     */
    static int valueS    =  65;
    static int valueT =  115;
    static int valueU    = 165;
    static int valueV = 215;

    /**
     * valueW through valueZ rise in steps of 50, from 50 to 200.
     */
    static int valueW  =  50;
    static int valueX = 100;
    static int valueY = 150;
    static int valueZ = 200;

    /**
     * valueAA to valueAC and valueAD to valueAF each rise in steps of 55.
     */
    static int valueAA = 85;
    static int valueAB = 140;
    static int valueAC = 195;
    static int valueAD = 70;
    static int valueAE = 125;
    static int valueAF = 180;
    /**
     * Fields written as 0 would hold 0 even without the initializer, since Java zeroes static
     * ints.
     */
    static int valueAG      =  0;
    static int valueAH      =  0;

    static int valueAI      =   0;
    static int valueAJ    =   0;
    static int valueAK       =   0;
    static int valueAL    =   0;

    static int valueAM     = 0;
    static int valueAN       = 0;
    static int valueAO    =   0;
    static int valueAP     = 0;
    static int valueAQ    =   0;

    static int valueAR     = 0;
    static int valueAS    =   0;
    static int valueAT      =  0;
    static int valueAU     = 0;
    static int valueAV  =     0;

    static int valueAW        = 0;
    static int valueAX       =  0;
    static int valueAY       =  0;
    static int valueAZ        =  0;
    static int valueBA     = 0;

    static int valueBB     =360;
    static int valueBC = 0;
    static int valueBD = 0;
    static int valueBE =   0;
    static int valueBF       =  0;

    static int valueBG        =  0;
    static int valueBH      =   0;
    static int valueBI             =0;
    static int valueBJ    =    0;

    static int valueBK     =  0;
    static int valueBL     =   0;
    static int valueBN    =  20;
    static int valueBO        =    48;
}
