package net.minecraft;

/** Stand-in for Minecraft's GameJoinS2CPacket (class_2678): the join packet, with no content. */
public class class_2678 {
}
