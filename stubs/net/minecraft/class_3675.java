package net.minecraft;

/** Stand-in for Minecraft's InputUtil (class_3675): its input type enum alone. */
public class class_3675 {

    /** InputUtil.Type: KEYSYM codes are GLFW key codes. */
    public enum class_307 {
        field_1668
    }
}
