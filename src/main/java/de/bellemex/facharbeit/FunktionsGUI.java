/*
 * Builds the Swing window in which a user types a function, picks Newton, Regula Falsi or
 * Bisektion and optionally enters start values, then runs a NullstellenSuche and shows its
 * step-by-step table in a text area. Every trigger (Start button, or Enter in the function field
 * or either start field) ends in starteNullstellenSuche, which reads the controls, builds the
 * search and calls its start method with this frame. The search reports back through log, which
 * collects text in the shared buffer logStr. flushLog moves that buffer into the text area in
 * large pieces at the end of each run.
 */
package de.bellemex.facharbeit;

import java.awt.EventQueue;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Ein JFrame für die Bestimmung von Nullstellen von Funktionen.<br>
 * Das JFrame verwendet die Klasse NullstellenSuche dazu die Nullstellen zu finden.<br>
 * Funktionen und Startwerte werden vom Nutzer in Textfelder eingegeben.<br>
 * Sollen die Startwerte nicht automatisch gesucht werden, muss die Checkbox "Startwert(e)" 
 * aktiviert sein.<br>
 * Als Algorithmen stehen zur Verfügung: Newton, Regula Falsi und Bisektion.
 */
public class FunktionsGUI extends javax.swing.JFrame {
    
    public FunktionsGUI() {
        initComponents();
        // The combo box starts on index 0 (Newton, one start value), and its listener only runs on
        // a selection change, so the second field must be hidden here to match the initial choice.
        startwertTextField2.setVisible(false);
    }
    
    private void initComponents() {
        schließenButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        logTextArea = new javax.swing.JTextArea();
        jPanel4 = new javax.swing.JPanel();
        funktionTextField = new javax.swing.JTextField();
        funktionLabel = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        methodeLabel = new javax.swing.JLabel();
        methodeComboBox = new javax.swing.JComboBox();
        jPanel2 = new javax.swing.JPanel();
        startwertTextField1 = new javax.swing.JTextField();
        startwertTextField2 = new javax.swing.JTextField();
        startwertCheckBox = new javax.swing.JCheckBox();
        startButton = new javax.swing.JButton();

        // Closing the window ends the JVM, the same effect as the Schließen button.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Nullstellen");

        schließenButton.setText("Schließen");
        schließenButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                schließenButtonActionPerformed(evt);
            }
        });

        logTextArea.setColumns(20);
        logTextArea.setRows(5);
        jScrollPane1.setViewportView(logTextArea);

        // The log panel holds the scrolling text area; its DEFAULT_SIZE to Short.MAX_VALUE ranges
        // let it take up any extra space when the window is resized.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 748, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                .addContainerGap())
        );

        // A JTextField fires its ActionListener when Enter is pressed, so Enter in the function
        // field starts a search just like the Start button.
        funktionTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                funktionTextFieldActionPerformed(evt);
            }
        });

        funktionLabel.setLabelFor(funktionTextField);
        funktionLabel.setText("Funktion:");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(funktionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(funktionTextField, GroupLayout.DEFAULT_SIZE, 666, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(funktionLabel)
                    .addComponent(funktionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        methodeLabel.setLabelFor(methodeComboBox);
        methodeLabel.setText("Verfahren:");

        // The item order matters: index 0 must be Newton, because methodeComboBoxActionPerformed
        // shows the second start field for any other index. The texts must also match
        // NullstellenSuche.Methode.fromString, which compares them in lower case.
        methodeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Newton", "Regula Falsi", "Bisektion" }));
        methodeComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                methodeComboBoxActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(methodeLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(methodeComboBox, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                .addGap(243, 243, 243))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(methodeLabel)
                    .addComponent(methodeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Both start fields begin disabled because the checkbox starts unselected;
        // startwertCheckBoxActionPerformed keeps the two in step afterwards.
        startwertTextField1.setEnabled(false);
        startwertTextField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startwertTextField1ActionPerformed(evt);
            }
        });

        startwertTextField2.setEnabled(false);
        startwertTextField2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startwertTextField2ActionPerformed(evt);
            }
        });

        startwertCheckBox.setText("Startwert(e)");
        startwertCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startwertCheckBoxActionPerformed(evt);
            }
        });

        // This row holds the checkbox and the two start fields; the second field keeps its slot in
        // the layout code even while hidden.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(startwertCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(startwertTextField1, GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(startwertTextField2, GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(startwertTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(startwertTextField2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(startwertCheckBox))
                .addContainerGap())
        );

        startButton.setText("Start");
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        // Places the method panel (fixed 252 wide), the start-value panel (stretching) and the
        // Start button side by side in one row.
        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(startButton)
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(startButton))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks the function row, the controls row, the log panel and a right-aligned close
        // button from top to bottom; only the log panel grows vertically.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(698, Short.MAX_VALUE)
                        .addComponent(schließenButton))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(schließenButton)
                .addContainerGap())
        );

        // pack sizes the frame from the preferred sizes given above, so it must come after every
        // layout is set.
        pack();
    }
    
    private void schließenButtonActionPerformed(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }
    
    /**
     * Buffer shared by log and flushLog; NullstellenSuche.start fills it through log with one line
     * per iteration, so it can grow large between flushes.
     */
    private StringBuffer logStr = new StringBuffer();
    
    private javax.swing.JLabel funktionLabel;
    private javax.swing.JTextField funktionTextField;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea logTextArea;
    private javax.swing.JComboBox methodeComboBox;
    private javax.swing.JLabel methodeLabel;
    private javax.swing.JButton schließenButton;
    private javax.swing.JButton startButton;
    private javax.swing.JCheckBox startwertCheckBox;
    /**
     * Field 1 holds the single Newton start value or the first bracket value; field 2 is read only
     * when the chosen method needs two values.
     */
    private javax.swing.JTextField startwertTextField1;
    private javax.swing.JTextField startwertTextField2;
        
    /** 
     * Schreibt einen String in die logTextArea.<br>
     * Der String wird an einen Puffer angefügt, bis dieser mehr als 100000 Zeichen enthält 
     * oder flushLog() aufgerufen wird.<br>
     * Diese Methode sollte gegenüber flushLog bevorzugt werden, damit nur wenige, aber große 
     * Ausgaben in der logTextArea erscheinen.<br>
     * Ist der Puffer voll, wird flushLog() aufgerufen.
     * @param str String, der in die logTextArea geschrieben werden soll
     */
    public void log(String str) {
        // Appends until the buffer holds more than 100000 characters; the next call then flushes.
        // For example, with 100001 characters buffered, log("abc") hands "abc" to flushLog, which
        // writes all 100004 characters at once.
        if(logStr.length() > 1e5) flushLog(str);
        else logStr.append(str);
    }
    
    /**
     * Schreibt den Puffer zusammen mit einem String in die logTextArea.<br>
     * Der String wird an den Puffer angehängt und dieser an die aktuelle Ausgabe.<br>
     * Enthält die logTextArea mehr als 1E8 Zeichen, wird sie vor dem Schreiben geleert, 
     * um einen OutOfMemory-Error zu vermeiden.<br>
     * Danach wird der Puffer geleert und eine Trennlinie hineingeschrieben.
     * @param str String, der in die logTextArea geschrieben werden soll
     */
    public void flushLog(String str) {
        // The pending string joins the buffer first, so it is written in the same append as
        // everything before it.
        logStr.append(str);
        // getText copies the whole document into a String, and once it passes 1E8 characters the
        // area is cleared so earlier runs are dropped instead of growing without bound.
        if(logTextArea.getText().length() > 1e8) logTextArea.setText("");
        // Writes at most 100000000 characters of the buffer; any rest is discarded by the delete
        // on the next line.
        logTextArea.append(logStr.substring(0, Math.min(100000000, logStr.length())));
        logStr.delete(0, logStr.length());
        // The separator stays in the buffer, so it appears at the start of the next run's output
        // rather than at the end of this one.
        logStr.append("--------------------------------------------------\n");
    }
    
    private void funktionTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        starteNullstellenSuche();
    }

    private void methodeComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Index 0 is Newton, which needs one start value; Regula Falsi and Bisektion need two, so
        // the second field is shown for them.
        startwertTextField2.setVisible(methodeComboBox.getSelectedIndex() != 0);
        // Changing visibility alters the layout of the start-value panel, so its parent is
        // revalidated to move the fields at once.
        startwertTextField2.getParent().validate();
        // Focus is requested later so it runs after the combo box has finished handling the
        // current event, which could otherwise keep the focus.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                startwertTextField1.requestFocus();
            }
        });
    }
    
    private void startwertCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Enabling follows the checkbox for both fields, even when the second is hidden; the
        // checkbox alone decides whether typed values or an automatic search are used.
        startwertTextField1.setEnabled(startwertCheckBox.isSelected());
        startwertTextField2.setEnabled(startwertCheckBox.isSelected());
    }
    
    private void startwertTextField1ActionPerformed(java.awt.event.ActionEvent evt) {
        starteNullstellenSuche();
    }
    
    private void startwertTextField2ActionPerformed(java.awt.event.ActionEvent evt) {
        starteNullstellenSuche();
    }
    
    private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {
        starteNullstellenSuche();
    }
    
    /**
     * Runs on the event dispatch thread, since every caller is an action listener, so the window
     * does not repaint until the search returns; the log text appears only when flushed.
     */
    private void starteNullstellenSuche() {
        try {
            Funktion funktion;
            // The function text is parsed into a Funktion first; a parse failure throws and ends
            // up in the catch below as a Fehler line.
            funktion = new Funktion(funktionTextField.getText());
            
            log("Funktion: " + funktion.print() + "\n");

            String verfahren;
            NullstellenSuche.Methode methode;
            
            verfahren =  methodeComboBox.getSelectedItem().toString();
            // fromString ignores case, so "Regula Falsi" from the combo box matches "regula
            // falsi"; text it does not know throws "ungültiger Algorithmus".
            methode = NullstellenSuche.Methode.fromString(verfahren);
            
            NullstellenSuche suche = null;
            if(startwertCheckBox.isSelected()) {
                // startwerte gives 1 for Newton and 2 for the other methods, which sets both the
                // array size and whether field 2 is read.
                int num = NullstellenSuche.Methode.startwerte(methode);
                double[] startwerte = new double[num];
                
                // Each start field is read as a Funktion and evaluated with getValue(Double.NaN)
                // rather than parsed as a number; a NaN or infinite result is rejected by the
                // NullstellenSuche constructor as "Startwert i ungültig".
                startwerte[0] = new Funktion(startwertTextField1.getText()).getValue(Double.NaN);
                if(num == 2) startwerte[1] = new Funktion(startwertTextField2.getText()).getValue(Double.NaN);
                
                suche = new NullstellenSuche(funktion, methode, startwerte);
            } else suche = new NullstellenSuche(funktion, methode);

            // start logs the table head, the starting row and one row per step through this frame,
            // and returns the result once the accuracy is reached; after MAX_SCHRITTE steps it
            // throws instead.
            double x = suche.start(this);
            // format prints 15 decimal places with a space as grouping separator and a point as
            // decimal separator.
            log("Nullstelle gefunden: " + suche.format(x));
        } catch (Exception e) {
            // Any failure, from parsing, invalid start values or a failed search, is turned into
            // one log line, so the window stays usable for another try.
            log(String.format("Fehler: %s\n", e.getMessage()));
        }
        // Flushing on both the success and error paths shows the whole run at once and leaves the
        // separator line queued for the next run.
        flushLog("\n");
    }

    public static void main(String args[]) {
        try {
            // The platform look and feel is requested; if setting it throws, the exception is
            // ignored and the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }

        // The frame is created and shown on the event dispatch thread, as Swing requires for
        // building components.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new FunktionsGUI().setVisible(true);
            }
        });
    }   
}
