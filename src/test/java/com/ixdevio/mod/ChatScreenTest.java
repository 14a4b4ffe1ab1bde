package com.ixdevio.mod;

import static com.ixdevio.mod.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixdevio.mod.audio.AudioManager;
import com.ixdevio.mod.gui.SyrexChatScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;

class ChatScreenTest {

    @BeforeAll
    static void start() {
        Game.start();
    }

    private static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    /** J2 */
    @Test
    void hOpensTheChatOnlyWhileNoScreenIsOpen() {
        if (screen() != null) run("key 256");
        run("key 72");
        class_437 chat = screen();
        assertInstanceOf(SyrexChatScreen.class, chat);
        assertEquals("P2P Chat", chat.getTitle().toString());
        run("key 72", "wait 100");
        assertSame(chat, screen());
        run("key 256", "wait 100");
        assertNull(screen(), "an H pressed while the screen was open does not open it again");
    }

    /** J7: picking a peer shows the messages of that pair alone. */
    @Test
    void pickingAPeerShowsThatPairsMessages() throws Exception {
        try (FakePeer gwen = FakePeer.connect("Gwen"); FakePeer hank = FakePeer.connect("Hank")) {
            gwen.sendText("from Gwen");
            hank.sendText("from Hank");
            Game.openChat();
            Game.pick("Gwen");
            Game.awaitShown("from Gwen");
            assertTrue(Game.shows("Chatting with Gwen"));
            assertFalse(Game.shows("from Hank"));
            Game.pick("Hank");
            assertTrue(Game.shows("Chatting with Hank"));
            assertTrue(Game.shows("from Hank"));
            assertFalse(Game.shows("from Gwen"));
        }
    }

    /** J13: the wheel scrolls the chat (never past the newest message), and Escape closes it and ends a recording. */
    @Test
    void wheelScrollsAndEscapeClosesAndStopsRecording() throws Exception {
        try (FakePeer ida = FakePeer.connect("Ida")) {
            ida.sendText("scroll me");
            Game.openChat();
            Game.pick("Ida");
            Game.awaitShown("scroll me");
            int y = Game.text("scroll me").y();
            run("scroll 500 200 -1");
            assertEquals(y - 20, Game.text("scroll me").y());
            run("scroll 500 200 1", "scroll 500 200 1");
            assertEquals(y, Game.text("scroll me").y());

            run("click 820 450");
            assertTrue(AudioManager.getInstance().isRecording());
            run("key 256");
            assertNull(screen());
            assertFalse(AudioManager.getInstance().isRecording());
        }
    }
}
