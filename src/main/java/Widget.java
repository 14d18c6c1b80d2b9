/**
 * Groups init and setup methods, positioning methods and per-frame methods such as tick, draw and
 * play for a display element. The interface itself enforces no call order. Movable.obtainWidget is
 * the shown source of Widget values, and its default returns null.
 */
public interface Widget {

    void onEnter();
    void placeAt(int x, int y, int z);
    void setFrame(int frame);
    void activate();
    boolean isActive();
    void animate();
    void clear();
    void clearDisplay();
    void deactivate();
    void draw();
    void drawOverlay();
    void setValue(int value);
    void getTemplateRow();
    void hide();
    void initBackground();
    void initBadge();
    void initBanner();
    void initBeam();
    void initCounter();
    void placeUpper(int x, int y, int z);
    void initFrame();
    void initGauge();
    void setVariant(int id);
    /**
     * Overloads the three-int placeAt above; an implementer must supply both forms.
     */
    void placeAt(int x, int y);
    void initIcon();
    void initIndicator();
    void initLabel();
    void initLower();
    void initMarker();
    void initMeter();
    void initTimer();
    void initTrail();
    void playAt(int x, int y, int z);
    void setupMode(int mode);
    void initUpper();
    void onReset();
    void play();
    void pulse();
    void showValue(int value);
    void refresh();
    boolean isFinished();
    void setAnchor(int x, int y, int z);
    void placeLower(int x, int y);
    void release();
    void reset();
    void restart();
    void setTarget(int x, int y, int z);
    void setup();
    void show(int id, int x, int y);
    boolean isIdle();
    void setupPrimary();
    void setupSecondary();
    boolean isOpen();
    void show();
    void start();
    void stop();
    void stopEffect();
    void tick();
    void setFrames(int x, int y);
    void startEffect(int value);
}
