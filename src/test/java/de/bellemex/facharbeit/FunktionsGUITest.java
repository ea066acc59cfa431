/*
 * Starts the application through FunktionsGUI.main and drives the window titled Nullstellen like a
 * user, checking the text written to the log area. Before each test the components are found by
 * label text and type on the Swing event thread, and after each test the window is disposed, so
 * every test gets a fresh window. Every read or change of Swing state goes through amEdt. suche is
 * the common path: fill in formula, method and start values, click Start and return the log.
 */
package de.bellemex.facharbeit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * öffnet das Fenster wie main() und bedient es wie ein Nutzer
 */
class FunktionsGUITest {

    private Frame fenster;
    private JTextField funktionFeld;
    private JComboBox<?> verfahrenBox;
    private JCheckBox startwertBox;
    private JTextField startwertFeld1;
    private JTextField startwertFeld2;
    private JButton startButton;
    private JTextArea logFeld;

    @BeforeEach
    void fensterOeffnen() throws Exception {
        // main is called from the test thread; the following amEdt task runs on the event thread
        // after any events already queued there.
        FunktionsGUI.main(new String[0]);
        amEdt(() -> {
            // If several visible frames carry this title, the last one found is kept.
            for (Frame f : Frame.getFrames())
                if (f.isVisible() && "Nullstellen".equals(f.getTitle()))
                    fenster = f;

            // Descendants are collected depth-first, so the remaining text fields keep their order
            // in the component tree.
            List<Component> komponenten = new ArrayList<Component>();
            sammeln(fenster, komponenten);
            List<JTextField> startwertFelder = new ArrayList<JTextField>();
            for (Component k : komponenten) {
                // The formula field and the method box are reached through the labels pointing at
                // them via getLabelFor; any other text field counts as a start value field.
                if (k instanceof JLabel && ((JLabel) k).getText().equals("Funktion:"))
                    funktionFeld = (JTextField) ((JLabel) k).getLabelFor();
                else if (k instanceof JLabel && ((JLabel) k).getText().equals("Verfahren:"))
                    verfahrenBox = (JComboBox<?>) ((JLabel) k).getLabelFor();
                else if (k instanceof JCheckBox && ((JCheckBox) k).getText().equals("Startwert(e)"))
                    startwertBox = (JCheckBox) k;
                else if (k instanceof JButton && ((JButton) k).getText().equals("Start"))
                    startButton = (JButton) k;
                else if (k instanceof JTextArea)
                    logFeld = (JTextArea) k;
                else if (k instanceof JTextField)
                    startwertFelder.add((JTextField) k);
            }
            // The formula field is a JTextField too and was collected, so it is removed before the
            // first two remaining fields are taken as start value fields; fewer than two would
            // throw here.
            startwertFelder.remove(funktionFeld);
            startwertFeld1 = startwertFelder.get(0);
            startwertFeld2 = startwertFelder.get(1);
            return null;
        });
    }

    @AfterEach
    void fensterSchliessen() throws Exception {
        amEdt(() -> {
            fenster.dispose();
            return null;
        });
    }

    /**
     * Recurses into every Container child, which also walks the inner parts of Swing components,
     * since they extend Container.
     */
    private static void sammeln(Container behaelter, List<Component> komponenten) {
        for (Component k : behaelter.getComponents()) {
            komponenten.add(k);
            if (k instanceof Container)
                sammeln((Container) k, komponenten);
        }
    }

    /**
     * Runs the task on the event thread and waits for it; get returns its result or rethrows
     * whatever it threw, assertion failures included, wrapped in an ExecutionException, so a
     * failed check inside still fails the test.
     */
    private static <T> T amEdt(Callable<T> aufgabe) throws Exception {
        FutureTask<T> task = new FutureTask<T>(aufgabe);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * tippt Funktion, Verfahren und, falls angegeben, Startwerte ein, klickt Start und liefert
     * den ganzen Log
     */
    private String suche(String funktion, String verfahren, String... startwerte) throws Exception {
        return amEdt(() -> {
            funktionFeld.setText(funktion);
            verfahrenBox.setSelectedItem(verfahren);
            // The checkbox is clicked only when its state differs from whether start values were
            // passed, so its listeners run as for a real click; with no start values it ends
            // unchecked.
            if (startwertBox.isSelected() != (startwerte.length > 0))
                startwertBox.doClick();
            if (startwerte.length > 0)
                startwertFeld1.setText(startwerte[0]);
            if (startwerte.length > 1)
                startwertFeld2.setText(startwerte[1]);
            startButton.doClick();
            // The log is read within the same event thread task, directly after the click.
            return logFeld.getText();
        });
    }

    /**
     * Drops surrounding whitespace and returns the text after the last line break; without a line
     * break lastIndexOf gives -1, so the whole text is returned.
     */
    private static String letzteZeile(String log) {
        String text = log.strip();
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    @Test
    void newtonMitAutomatischemStartwert() throws Exception {
        String log = suche("cos(x)-x", "Newton");
        assertTrue(log.startsWith("Funktion: (cos(x)-x)\nx\tf(x)\tf'(x)\n"), log);
        assertTrue(letzteZeile(log).startsWith("Nullstelle gefunden: 0.739085133"), log);
        // |f| < 1E-13 ist hier mit double nicht erreichbar
        assertEquals("Nullstelle gefunden: 310.723250595385900", letzteZeile(suche("x^3-30000000", "Newton")));
    }

    @Test
    void regulaFalsiMitAutomatischenStartwerten() throws Exception {
        String log = suche("x-25", "Regula Falsi");
        // Regula Falsi logs two points per row instead of x, f(x) and f'(x).
        assertTrue(log.contains("x1\tf(x1)\tx2\tf(x2)\n"), log);
        assertEquals("Nullstelle gefunden: 25.000000000000000", letzteZeile(log));
        // die Startwerte liegen links vom besten Abtastpunkt 0
        assertEquals("Nullstelle gefunden: -25.000000000000000", letzteZeile(suche("x+25", "Regula Falsi")));
    }

    @Test
    void bisektionMitEingegebenenStartwerten() throws Exception {
        assertTrue(letzteZeile(suche("x^2-2", "Bisektion", "0", "2")).startsWith("Nullstelle gefunden: 1.414213562373"));
        // Same root as with Newton, found from the bracket 300 to 320 and printed to the same 15
        // decimals.
        assertEquals("Nullstelle gefunden: 310.723250595385900", letzteZeile(suche("x^3-30000000", "Bisektion", "300", "320")));
        // vertauschte Startwerte werden geordnet
        assertTrue(letzteZeile(suche("x^2-2", "Regula Falsi", "2", "0")).startsWith("Nullstelle gefunden: 1.414213562373"));
    }

    @Test
    void eingegebeneStartwerte() throws Exception {
        amEdt(() -> {
            // Start value fields stay disabled until the checkbox is ticked; the second one is
            // shown for the two bracketing methods and hidden for Newton.
            assertFalse(startwertFeld1.isEnabled());
            startwertBox.doClick();
            assertTrue(startwertFeld1.isEnabled());
            assertTrue(startwertFeld2.isEnabled());
            assertFalse(startwertFeld2.isVisible());
            verfahrenBox.setSelectedItem("Regula Falsi");
            assertTrue(startwertFeld2.isVisible());
            verfahrenBox.setSelectedItem("Newton");
            assertFalse(startwertFeld2.isVisible());
            verfahrenBox.setSelectedItem("Bisektion");
            assertTrue(startwertFeld2.isVisible());
            return null;
        });
        // A start value is parsed as an expression, so pi/2 is accepted.
        assertEquals("Nullstelle gefunden: 1.414213562373095", letzteZeile(suche("x^2-2", "Newton", "pi/2")));
    }

    @Test
    void fehlerLassenDasFensterBenutzbar() throws Exception {
        // The log is not cleared between searches, so only its last line is compared; each error
        // ends up as a log line, and the final search shows the window still works afterwards.
        assertEquals("Fehler: falsche Klammerung", letzteZeile(suche("(x-1", "Newton")));
        assertEquals("Fehler: Startwerte konnten nicht automatisch ermittelt werden", letzteZeile(suche("x^2+1", "Bisektion")));
        assertEquals("Fehler: ungültige Startwerte", letzteZeile(suche("x^2-2", "Bisektion", "1", "1")));
        assertEquals("Fehler: ungültiger Funktionstyp: foo", letzteZeile(suche("foo(x)", "Newton")));
        assertEquals("Fehler: Startwert 0 ungültig", letzteZeile(suche("x^2-2", "Newton", "ln(0-1)")));
        // x^2-2 has derivative 2x, which is 0 at the start value 0.
        assertEquals("Fehler: f'(x_n) = 0", letzteZeile(suche("x^2-2", "Newton", "0")));
        assertEquals("Nullstelle gefunden: 25.000000000000000", letzteZeile(suche("x-25", "Newton")));
    }

    @Test
    void enterImFunktionsfeldSuchtWieStart() throws Exception {
        String nachStart = suche("x-25", "Newton");
        amEdt(() -> {
            fenster.toFront();
            return funktionFeld.requestFocusInWindow();
        });
        // Polls up to 100 times with 50 ms pauses, about 5 seconds, until the formula field owns
        // focus, because the Robot's key press goes to the focused component.
        for (int i = 0; i < 100 && !amEdt(() -> funktionFeld.isFocusOwner()); i++)
            Thread.sleep(50);
        Robot tastatur = new Robot();
        tastatur.keyPress(KeyEvent.VK_ENTER);
        tastatur.keyRelease(KeyEvent.VK_ENTER);
        tastatur.waitForIdle();
        String trennlinie = "--------------------------------------------------\n";
        // Enter must run a second search with the same output, appended after a dashed separator
        // line.
        assertEquals(nachStart + trennlinie + nachStart, amEdt(() -> logFeld.getText()));
    }

    @Test
    void newtonAufQuotient() throws Exception {
        // 1/(2x)-1 has its root where 2x = 1, i.e. at 0.5, reached from the start value 0.3.
        assertEquals("Nullstelle gefunden: 0.500000000000000", letzteZeile(suche("1/(2x)-1", "Newton", "0.3")));
    }
}
