/**
 * Game-facing callbacks for input, HUD, menus and the screen. No implementation is shown here.
 */
public interface Widget {

    void onEnter();
    void showDialog(int x, int y, int height);
    void setScore(int score);
    void updateHud();
    boolean isRunning();
    void stopRunning();
    void resetTimer();
    void clearInput();
    void endGame();
    void toggleHud();
    void hideCursor();
    void setStageLabel(int stage);
    void spawnEnemy();
    void drawFrame();
    void flushBuffer();
    void saveState();
    void restoreState();
    void resetLevel();
    void loadLevel();
    void moveCursor(int x, int y, int speed);
    void jump();
    void land();
    void playSound(int id);
    void setFocusPoint(int x, int y);
    void crouch();
    void stand();
    void attack();
    void defend();
    void dash();
    void climb();
    void swim();
    void openMenu();
    void setFocusRect(int x, int y, int size);
    void setFocusColor(int color);
    void closeMenu();
    void pauseGame();
    void resumeGame();
    void saveGame();
    void setGravity(int gravity);
    void loadGame();
    boolean isGrounded();
    void drawPoint(int x, int y, int color);
    void setCameraOffset(int x, int y);
    void refreshScreen();
    void cancelMove();
    void setBoundsRect(int x, int y, int width, int height);
    void enableInput();
    void fillArea(int x, int y, int color);
    void respawn();
    void drawBorder(int x, int y, int color);
    boolean isPaused();
    void onPause();
    void onResume();
    boolean isAnimating();
    boolean isLoaded();
    boolean isVisible();
    void showHud();
    void hideHud();
    void startIntro();
    void skipIntro();
    void startOutro();
    void skipOutro();
}
