/*
 * Shows one of two fixed text pages in a form and goes back to the previous screen on the back
 * command. showInfo records whichever screen is current, uses the given string as both the title
 * and the key that picks the text to append, then makes the form current. commandAction restores
 * the recorded screen and empties the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm
extends Form
implements CommandListener {
    /**
     * Typed as Command.BACK so the device can place it where its back action usually goes; it is
     * the only command commandAction reacts to.
     */
    public Command backCommand = new Command("\u0412\u043e\u0437\u0432\u0440\u0430\u0442", Command.BACK, 1);
    /**
     * Null until showInfo runs; commandAction passes it straight to setCurrent.
     */
    public Displayable returnScreen = null;

    public HelpForm() {
        super("");
        // The form listens to its own commands, so commandAction below receives the back command.
        this.setCommandListener(this);
        this.addCommand(this.backCommand);
    }

    public void showInfo(String string) {
        // Recorded before setCurrent(this) at the end of the method; taken afterwards, the current
        // screen would be this form and back would return to itself.
        this.setReturnScreen(Display.getDisplay(ActMIDlet.instance).getCurrent());
        this.setTitle(string);
        // Only these two exact titles add text; any other title shows a form with just that title.
        // Text is appended, so a second call before back adds a second block.
        if (string.equals("\u041f\u043e\u043c\u043e\u0449\u044c")) {
            this.append("\u041f\u043e\u043c\u043e\u0449\u044c\n\n2 \u043f\u0440\u044b\u0436\u043e\u043a/\u0432\u0432\u0435\u0440\u0445 \u043f\u043e \u043b\u0435\u0441\u0442\u043d\u0438\u0446\u0435\n8 \u0432\u043d\u0438\u0437/\u0432\u043d\u0438\u0437 \u043f\u043e \u043b\u0435\u0441\u0442\u043d\u0438\u0446\u0435\n4 \u0432\u043b\u0435\u0432\u043e, 6 \u0432\u043f\u0440\u0430\u0432\u043e, 5 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435\n\u0441\u0443\u043f\u0435\u0440 \u043e\u0440\u0443\u0436\u0438\u0435 \u0438 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0430 \u0432\u0437\u0440\u044b\u0432\u0447\u0430\u0442\u043a\u0438 0\n\u043f\u0435\u0440\u0435\u0445\u043e\u0434 \u043d\u0430 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c 9\n\n");
        }
        if (string.equals("\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u043e")) {
            this.append("\u0418\u0433\u0440\u0430 \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u0430 : www.gamestudio.example\n\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0430\u044f \u043f\u043e\u0447\u0442\u0430: service@gamestudio.example\n\u0425\u043e\u0442\u0438\u0442\u0435 \u0437\u0432\u043e\u043d\u0438\u0442\u0435 \u0432 \u041a\u0438\u0442\u0430\u0439 \u0438 \u0440\u0443\u0433\u0430\u0439\u0442\u0435\u0441\u044c \u043d\u0430 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u0438\u0433\u0440\u044b: 555-0100 ");
        }
        Display.getDisplay(ActMIDlet.instance).setCurrent(this);
    }

    public void setReturnScreen(Displayable displayable) {
        this.returnScreen = displayable;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            Display.getDisplay(ActMIDlet.instance).setCurrent(this.returnScreen);
            // Emptied after switching away so the next showInfo starts from a blank form.
            this.deleteAll();
        }
    }
}
