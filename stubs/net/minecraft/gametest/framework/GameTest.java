// Plain stand-in for Minecraft's net.minecraft.gametest.framework.GameTest: not the class itself; only what this mod uses.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameTest {
    int m_177042_() default 100; // timeoutTicks

    String m_177043_() default "defaultBatch"; // batch

    String m_177046_() default ""; // template
}
