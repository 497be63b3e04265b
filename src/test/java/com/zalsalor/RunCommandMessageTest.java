package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RunCommandMessageTest {
    private static String run(String text, long maxCharacters, long killAfterMilliseconds) {
        Messages.CommandMessage2 command = new Messages.CommandMessage2(text);
        command.maxResultCharacterCount = maxCharacters;
        command.runCommandKillAfterMilliseconds = killAfterMilliseconds;
        return Extensions.runCommandMessage(command).text;
    }

    @Test
    void longOutputIsTruncatedWithANote() {
        assertEquals(String.format("0123%nOutput was truncated to 4 characters.%n"), run("printf 0123456789", 4, 0));
    }

    @Test
    void slowCommandIsKilledWithANote() {
        long start = System.nanoTime();
        assertEquals(String.format("begun%n%nTimed out after 2000 milliseconds.%n"), run("echo begun; sleep 30", 0, 2000));
        assertTrue(System.nanoTime() - start < 20_000_000_000L);
    }
}
