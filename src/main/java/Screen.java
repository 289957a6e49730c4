import javax.microedition.lcdui.Graphics;

/**
 * A screen the shell forwards time, input, drawing and commands to; TrialScreen is the one.
 */
public interface Screen {

    void tick(int dt);

    int getMode();

    int processInput(int input);

    void render(Graphics graphics);

    void forwardPointer(int x, int y);

    boolean handleCommand(int command);

    void buildForms();

    String getLabel();
}
