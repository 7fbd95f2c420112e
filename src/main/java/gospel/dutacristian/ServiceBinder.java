package gospel.dutacristian;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; clients live in the same process.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Returns the same instance on every call; no copy crosses a process.
     */
    public Service getService() {
        return this.service;
    }
}
