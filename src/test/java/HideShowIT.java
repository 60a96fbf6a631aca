/*
 * Runs the built MIDlet suite in a headless MicroEmulator and drives HideShow the way a user
 * would: it fills the main form's text fields, picks an action in the choice group and presses
 * soft-key commands through the emulator's display access. It then checks the alerts shown and the
 * names left in the emulated phone's c:/ folder. Each test starts from an empty c:/ and a freshly
 * launched MIDlet whose main form is captured in mainForm. The helpers rely on that field, and
 * every wait polls for at most five seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/** Starts the built suite jar in MicroEmulator, drives HideShow's form and checks the phone's c:/ on disk. */
public class HideShowIT {
    /**
     * Expected alert text when the password length is out of range; both the one-character "x" and
     * the empty password in these tests produce it.
     */
    private static final String PASSWORD_ERROR = "java.lang.Exception: Пароль должен быть не менее 2, и не более 16 символов";
    // the emulator's phone file system lies under user.home, which the build points into target/
    private final File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:");
    /**
     * Captured once per test, so the checks that the app has returned to the main screen compare
     * by identity against this same instance.
     */
    private Form mainForm;

    @Before
    public void startHideShow() throws IOException {
        // The folder must be gone for mkdirs to return true, so a leftover from an earlier test
        // would fail the assertion below.
        delete(c);
        assertTrue(c.mkdirs());
        Headless.main(new String[] {"--impl", System.getProperty("phone.impl"), System.getProperty("suite.jar")});
        // The form is polled for rather than assumed to be current as soon as main returns.
        waitFor(() -> current() instanceof Form && "HideShow".equals(current().getTitle()));
        mainForm = (Form) current();
    }

    @Test
    public void startShowsTheMainForm() {
        assertEquals("HideShow", MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertEquals("c:/", field("Путь к файлу/папки").getString());
        assertEquals(TextField.PASSWORD, field("Введите пароль").getConstraints());
        ChoiceGroup choice = choice();
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < choice.size(); i++) {
            actions.add(choice.getString(i));
        }
        // The order matters: run's action index 0 to 3 selects these entries in turn.
        assertEquals(Arrays.asList("Скрыть", "Показать", "Запретить чтение", "Разрешить чтение"), actions);
        List<String> commands = new ArrayList<>();
        for (Command command : commands()) {
            commands.add(command.getLabel());
        }
        assertEquals(Arrays.asList("Ок", "Помощь", "О программе", "Выход"), commands);
    }

    @Test
    public void hideRenamesToNamePasswordDollar() throws IOException {
        assertTrue(new File(c, "photos").mkdir());
        assertTrue(new File(c, "photos/a.jpg").createNewFile());
        assertTrue(new File(c, "notes.txt").createNewFile());
        // Hiding renames to name + password + ".$", so "photos" with "ab" becomes "photosab.$";
        // the trailing slash addresses the directory.
        run("c:/photos/", "ab", 0);
        run("c:/notes.txt", "secret", 0);
        assertArrayEquals(new String[] {"notes.txtsecret.$", "photosab.$"}, onPhone());
        assertTrue(new File(c, "photosab.$/a.jpg").isFile());

        assertTrue(new File(c, "music").mkdir());
        // "x" is one character, below the two-character minimum, so an alert appears and the
        // directory keeps its name.
        run("c:/music/", "x", 0);
        assertEquals(PASSWORD_ERROR, alertText());
        assertTrue(new File(c, "music").isDirectory());
    }

    @Test
    public void showRestoresWithTheRightPasswordOnly() throws IOException {
        assertTrue(new File(c, "photosab.$").mkdir());
        assertTrue(new File(c, "photosab.$/a.jpg").createNewFile());
        // With "ba" the expected hidden name would be "photosba.$", which does not exist, so the
        // rename fails; alertText is called only to wait for the alert.
        run("c:/photos/", "ba", 1);
        alertText();
        assertArrayEquals(new String[] {"photosab.$"}, onPhone());

        // Ок on the alert dismisses it and returns to the main form.
        fire("Ок");
        waitFor(() -> current() == mainForm);
        run("c:/photos/", "ab", 1);
        assertEquals(mainForm, current());
        assertArrayEquals(new String[] {"photos"}, onPhone());
        assertTrue(new File(c, "photos/a.jpg").isFile());
    }

    @Test
    public void denyReadingNeedsNoPasswordField() {
        assertTrue(new File(c, "docs").mkdir());
        // Choosing deny reading removes the password field, leaving only the path field and the
        // choice group, so the choice moves to index 1.
        choice().setSelectedIndex(2, true);
        waitFor(() -> mainForm.size() == 2);
        assertEquals(choice(), mainForm.get(1));
        run("c:/docs/", null, 2);
        // Denying reading appends ".sest" to the name.
        assertArrayEquals(new String[] {"docs.sest"}, onPhone());

        choice().setSelectedIndex(3, true);
        waitFor(() -> mainForm.size() == 2);
        // Switching back to a password action puts the password field back between the path and
        // the choice.
        choice().setSelectedIndex(1, true);
        waitFor(() -> mainForm.size() == 3);
        assertEquals("Введите пароль", mainForm.get(1).getLabel());
    }

    @Test
    public void allowReadingRestoresTheName() {
        assertTrue(new File(c, "docs.sest").mkdir());
        run("c:/docs/", null, 3);
        assertEquals(mainForm, current());
        assertArrayEquals(new String[] {"docs"}, onPhone());
    }

    @Test
    public void errorAlertOkReturnsAndShortPathDoesNothing() throws IOException {
        assertTrue(new File(c, "a").createNewFile());
        // "c:" is too short to name an entry, so no screen change and no rename are expected, and
        // there is nothing to poll for.
        run("c:", "", 0);
        pause(300); // lets the emulator show whatever screen the command queued
        assertEquals(mainForm, current());
        assertArrayEquals(new String[] {"a"}, onPhone());

        // A file with an empty password fails the length check, as a directory does.
        run("c:/a", "", 0);
        assertEquals(PASSWORD_ERROR, alertText());
        fire("Ок");
        waitFor(() -> current() == mainForm);
    }

    @Test
    public void aboutAndHelpOpenTheirFormsAndBackReturns() {
        for (String title : new String[] {"О программе", "Помощь"}) {
            fire(title);
            // The lambda captures this iteration's title, so each wait checks for the form that
            // was just opened.
            waitFor(() -> title.equals(current().getTitle()));
            fire("Назад");
            waitFor(() -> current() == mainForm);
        }
    }

    @Test
    public void exitDestroysTheMidlet() {
        fire("Выход");
        // After exiting, the emulator falls back to its launcher MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void unconditionalDestroyClosesTheConnection() throws Exception {
        run("c:/photos/", "ab", 1); // nothing is hidden, so rename fails and leaves the connection open
        alertText();
        MIDlet hideShow = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().destroyApp(true); // as the emulator does when it closes or starts another MIDlet
        // The MIDlet's private field is read by reflection; null means destroyApp released the
        // connection left open by the failed rename.
        Field connection = hideShow.getClass().getDeclaredField("fileConnection");
        connection.setAccessible(true);
        assertNull(connection.get(hideShow));
    }

    /** Fills the form as the user would and presses Ок; a null password leaves the field alone. */
    private void run(String path, String password, int action) {
        field("Путь к файлу/папки").setString(path);
        // The password is typed before the action is chosen; when the password field is not on the
        // form, the caller must pass null or field() throws.
        if (password != null) {
            field("Введите пароль").setString(password);
        }
        choice().setSelectedIndex(action, true);
        fire("Ок");
    }

    private String alertText() {
        // Waits for any alert to become current and then returns its message.
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    private TextField field(String label) {
        for (int i = 0; i < mainForm.size(); i++) {
            Item item = mainForm.get(i);
            // Items are matched by label, and the first match is cast to TextField; no match fails
            // the test.
            if (label.equals(item.getLabel())) {
                return (TextField) item;
            }
        }
        throw new AssertionError("no field " + label);
    }

    private ChoiceGroup choice() {
        // The choice group is last in both the two-item and three-item layouts.
        return (ChoiceGroup) mainForm.get(mainForm.size() - 1);
    }

    private String[] onPhone() {
        String[] names = c.list();
        // File.list gives no guaranteed order, so sorting makes the array comparisons stable.
        Arrays.sort(names);
        return names;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        return display().getCurrent();
    }

    /** The current screen's commands, as the emulator puts them on its soft keys. */
    private static List<Command> commands() {
        List<Command> commands = new ArrayList<>();
        // The emulator returns untyped elements, so each is cast to CommandUI to reach its
        // Command.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            commands.add(((CommandUI) ui).getCommand());
        }
        return commands;
    }

    /** Presses the soft key of the current screen's command, as the emulator's keypad does. */
    private static void fire(String label) {
        for (Command command : commands()) {
            if (command.getLabel().equals(label)) {
                // Only the first command with the label is fired, addressed to the screen that is
                // current at that moment.
                display().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current().getTitle());
    }

    private static void waitFor(BooleanSupplier condition) {
        // Five-second deadline, checked every 20 ms; the assertion fails the test once it has
        // passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is turned into a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, so recursion stops there.
        // Children go first so each directory is empty before its own delete, whose result is
        // ignored.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
