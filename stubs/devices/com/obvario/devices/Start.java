/*
 * The start: runs the app on the phone stand-in (Phone) under Robolectric, reads typed commands
 * from standard input and prints the screen after each. Not app code: the host's part.
 *
 *   mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.obvario.devices.Start
 */
package com.obvario.devices;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Launches Phone under Robolectric with native graphics and reads standard input line by line
 * until quit or end of input. After each command it prints the screen; an unknown word reprints
 * the help, and a RuntimeException prints its message without ending the loop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static final String HELP = "commands: click <id> | type <id> <text> | dialog ok|cancel | back | wait <seconds>"
            + " | screen | shot <file.png> | usb <reader> [mifare|acos3|none] | unusb"
            + " | jack ACR35|ACR32 [mifare|acos3|none] | unjack | card mifare|acos3|none | quit";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = Phone.launch();
        System.out.println(HELP);
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 3 keeps the rest of the line, spaces included, as the text for type.
            String[] word = line.trim().split("\\s+", 3);
            if (word[0].isEmpty())
                continue;
            System.out.println("> " + line.trim());
            try {
                switch (word[0]) {
                    case "quit":
                        return;
                    case "click":
                        phone.click(word[1]);
                        break;
                    case "type":
                        phone.type(word[1], word.length > 2 ? word[2] : "");
                        break;
                    case "dialog":
                        phone.dialog(word[1]);
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "wait":
                        phone.waitFor(Double.parseDouble(word[1]));
                        break;
                    case "screen":
                        phone.settle();
                        break;
                    case "shot":
                        phone.shot(word[1]);
                        System.out.println("saved " + word[1]);
                        break;
                    case "usb":
                        phone.usb(word[1], Phone.card(word.length > 2 ? word[2] : "none"));
                        break;
                    case "unusb":
                        phone.unusb();
                        break;
                    case "jack":
                        phone.jack(word[1], Phone.card(word.length > 2 ? word[2] : "none"));
                        break;
                    case "unjack":
                        phone.unjack();
                        break;
                    case "card":
                        phone.putCard(Phone.card(word[1]));
                        phone.settle();
                        break;
                    default:
                        System.out.println(HELP);
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.print(phone.screen());
        }
    }
}
