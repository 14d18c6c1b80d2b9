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
    void setState(boolean flag, int v01, int v02);

}
