// Plain stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityToken: not the class itself; only what this mod uses.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclassed anonymously ({@code new CapabilityToken<>(){}}) so the type argument can be read back. */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {}

    /** Name of the capability's type, read from the anonymous subclass' generic superclass. */
    final String getType() {
        Type superType = getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType p)) throw new IllegalStateException("CapabilityToken must be subclassed with a type argument");
        Type arg = p.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType pa) arg = pa.getRawType();
        if (!(arg instanceof Class<?> c)) throw new IllegalStateException("CapabilityToken type argument is not a class: " + arg);
        return c.getName().replace('.', '/');
    }
}
