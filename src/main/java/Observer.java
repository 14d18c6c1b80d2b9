/**
 * Interface fields are implicitly static final; third and fourth repeat first and second.
 */
public interface Observer {
    int first = Defaults.primary;
    int second = Defaults.secondary;
    int third = Defaults.primary;
    int fourth = Defaults.secondary;
 
    void activate();
    void deactivate();
    void cancel();
    void setScrolling(boolean enabled, int heading, int speed);

}
