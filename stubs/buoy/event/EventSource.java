// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object that dispatches events to the methods linked to it by name.
 */
public class EventSource {

  private final List<Link> links = new CopyOnWriteArrayList<>();

  /**
   * Calls the method named "processEvent" of target whenever an event of the given type is
   * dispatched.
   */
  public void addEventLink(Class<?> type, Object target) {
    addEventLink(type, target, "processEvent");
  }

  /**
   * Calls the named method of target (or of a superclass; any access) whenever an event of the
   * given type or a subtype is dispatched. The method takes no argument or one argument the event
   * can be passed to.
   *
   * @throws IllegalArgumentException if target has no such method
   */
  public void addEventLink(Class<?> type, Object target, String method) {
    Method m = findMethod(type, target.getClass(), method);
    if (m == null) {
      throw new IllegalArgumentException("No method " + method + " for " + type.getName()
          + " in " + target.getClass().getName());
    }
    m.setAccessible(true);
    links.add(new Link(type, target, m));
  }

  /**
   * Calls every linked method whose event type matches the event, in link order. Exceptions
   * thrown by a linked method are passed on to the caller.
   */
  public void dispatchEvent(Object event) {
    for (Link link : links) {
      if (!link.type.isInstance(event)) {
        continue;
      }
      try {
        if (link.method.getParameterCount() == 0) {
          link.method.invoke(link.target);
        } else {
          link.method.invoke(link.target, event);
        }
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
          throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
          throw (Error) cause;
        }
        throw new RuntimeException(cause);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private static Method findMethod(Class<?> type, Class<?> cls, String name) {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      Method noArg = null;
      for (Method m : c.getDeclaredMethods()) {
        if (!m.getName().equals(name)) {
          continue;
        }
        Class<?>[] params = m.getParameterTypes();
        if (params.length == 1 && params[0].isAssignableFrom(type)) {
          return m;
        }
        if (params.length == 0) {
          noArg = m;
        }
      }
      if (noArg != null) {
        return noArg;
      }
    }
    return null;
  }

  private static final class Link {
    final Class<?> type;
    final Object target;
    final Method method;

    Link(Class<?> type, Object target, Method method) {
      this.type = type;
      this.target = target;
      this.method = method;
    }
  }
}
