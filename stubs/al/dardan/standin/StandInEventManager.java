// Stand-in for the Velocity proxy, which is not rebuilt here: a small working host for the plug-in.
package al.dardan.standin;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls every registered @Subscribe method whose parameter takes the fired event, in PostOrder
 * order and then in registration order, on the firing thread.
 */
public final class StandInEventManager implements EventManager {
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, subscribe.order(), handlers.size()));
            }
        }
    }

    /**
     * Handlers run here on the calling thread before fire returns, unlike Velocity, whose fire
     * returns a future.
     */
    public <E> E fire(E event) {
        handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::order).thenComparingInt(Handler::sequence))
                .forEach(handler -> handler.call(event));
        return event;
    }

    private record Handler(Object listener, Method method, PostOrder order, int sequence) {
        void call(Object event) {
            try {
                method.invoke(listener, event);
            } catch (InvocationTargetException exception) {
                // As the proxy does, a failing listener is reported and the others still run.
                exception.getCause().printStackTrace();
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
