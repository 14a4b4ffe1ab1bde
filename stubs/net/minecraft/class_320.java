package net.minecraft;

/** Stand-in for Minecraft's Session (class_320): the name the player launched with. */
public record class_320(String username) {

    public String method_1676() {
        return username;
    }
}
