package net.minecraft;

/** Stand-in for Minecraft's Click (class_11909): the mouse position of a click. */
public record class_11909(double comp_4798, double comp_4799) {
}
