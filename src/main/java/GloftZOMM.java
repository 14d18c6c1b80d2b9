/*
 * MIDlet lifecycle for the game. On the first startApp it builds the single ZombieCanvas on this
 * MIDlet's Display and starts its thread, and every startApp resumes it. pauseApp hides the canvas
 * and raises the sleep flag, and destroyApp sets runState to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftZOMM extends MIDlet 
{
	public GloftZOMM() {
		instance = this;
	}
	protected void destroyApp(boolean unconditional){
		if(GloftZOMM.game != null){
			ZombieCanvas.runState = -1;
		}
	}
	protected void pauseApp(){
		GloftZOMM.game.hideNotify();
		ZombieCanvas.pauseSleep = true;
	}
	protected void startApp(){
		if(GloftZOMM.game == null){
			GloftZOMM.game = new ZombieCanvas(this, Display.getDisplay(this));
			GloftZOMM.game.startThread();
		}
		GloftZOMM.game.resume();
	}
	public static GloftZOMM instance;
	public static Codec getEngine(){
		return new Codec();
	}
	private static ZombieCanvas game;
}
