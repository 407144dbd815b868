// Stand-in for Confluence.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventPublisher {

  private final Set<Object> listeners = new CopyOnWriteArraySet<>();

  public void register(Object listener) {
    listeners.add(listener);
  }

  public void unregister(Object listener) {
    listeners.remove(listener);
  }

  /**
   * Calls, on this thread, every registered {@link EventListener} method whose one parameter
   * accepts the event; what a listener throws reaches the caller.
   */
  public void publish(Object event) {
    for (Object listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
            && method.getParameterTypes()[0].isInstance(event)) {
          // atlassian-event logs a listener's exception; this stub rethrows it instead.
          try {
            method.invoke(listener, event);
          } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
  }

}
