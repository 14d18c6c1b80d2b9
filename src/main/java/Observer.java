/**
 * Callbacks for activation, cancelling and scrolling, plus constants set from Defaults.width and
 * Defaults.height.
 */
public interface Observer {
    int first = Defaults.width;
    int second = Defaults.height;
    int third = Defaults.width;
    int fourth = Defaults.height;
 
    void activate();
    void deactivate();
    void cancel();
    void setScrolling(boolean enabled, int heading, int speed);

}
