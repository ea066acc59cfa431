package de.bellemex.facharbeit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Verwaltet den Ablauf der Nullstellensuche.<br>
 * Dazu steht die Methode start(FunktionsGUI) bereit, welche die Nullstellensuche startet.<br>
 * Algorithmen sind:
 * <ul>
 *  <li> Newton (mit einem Startwert), </li>
 *  <li> Bisektion (mit zwei Startwerten) und </li>
 *  <li> Regula Falsi (mit zwei Startewerten).</li>
 * </ul>
 * Genauigkeit beträgt ~1E-13 (oder so genau, wie double es zulässt), ausgegeben wird mit 15 Nachkommastellen.
 */
public class NullstellenSuche {
    
    private Funktion funktion;
    private Verfahren methode;
        
    /**
     * Erzeugt einen neuen NullstellenSucher, wobei Startwerte automatisch ermittelt werden.
     * @param funktion Funktion, deren Nullstelle bestimmt werden soll
     * @param verfahren Verfahren, welches zum Einsatz kommen soll
     */
    public NullstellenSuche(Funktion funktion, Methode verfahren) throws Exception {
        // sucheStartWerte must be static because it runs inside the this(...) call, before the
        // instance exists. It searches one value for Newton and two otherwise.
        this(funktion, verfahren, sucheStartWerte(Methode.startwerte(verfahren), funktion));
    }
    
    /**
     * Erzeugt einen neuen NullstellenSucher mit den angegebenen Startwerten.
     * @param funktion Funktion, deren Nullstelle bestimmt werden soll.
     * @param verfahren verwendetes Verfahren.
     * @param start Startwerte in einem Array mit 1 oder 2 Elementen.
     */
    public NullstellenSuche(Funktion funktion, Methode verfahren, double[] start) throws Exception {
        // funktion must be set before the switch, because the Verfahren constructors evaluate it
        // and Newton also derives it.
        this.funktion = funktion;
        
        // Every supplied start value must be finite. The index in the message counts from 0.
        for (int i = 0; i < start.length; i++) {
            if(isInfinity(start[i]) || isNaN(start[i])) throw new Exception("Startwert " + i + " ungültig");
        }
        
        // The Verfahren constructors must not use formatter, which is assigned only after this
        // switch.
        switch(verfahren) {
        case NEWTON:
            methode = new Newton(start);
            break;
        case REGULA_FALSI:
            methode = new RegulaFalsi(start);
            break;
        case BISEKTION:
            methode = new Bisektion(start);
            break;
        default:
            throw new Error("ungültiger Algorithmus");
        }
        
        // With exactly 15 fraction digits, 1234.5 prints as "1 234.500000000000000".
        formatter = new DecimalFormat("###,##0.#");
        formatter.setMaximumFractionDigits(15);
        formatter.setMinimumFractionDigits(15);

        // The changed symbols take effect only once they are passed back through
        // setDecimalFormatSymbols below.
        DecimalFormatSymbols zeichen = formatter.getDecimalFormatSymbols();
        zeichen.setGroupingSeparator(' ');
        zeichen.setDecimalSeparator('.');
        zeichen.setNaN("keine Zahl");
        
        formatter.setDecimalFormatSymbols(zeichen);
    }
        
    private DecimalFormat formatter = null;
    
    /**
     * Versucht Startwerte mithilfe einer Schrittweite von 10 zu finden.
     * @param anzahl Anzahl der zu suchenden Startwerte.
     * @param funktion Funktion, für die Startwerte gesucht werden sollen.
     * @return double[] mit den gefundenen Startwerten.
     * @throws java.lang.Exception wenn mit einer Schrittweite von 10 keine Startwerte gefunden werden können.
     */
    private static double[] sucheStartWerte(int anzahl, Funktion funktion) throws Exception {
        // y starts at Double.MAX_VALUE so any finite, nonzero sample replaces it. If none is
        // found, x stays 0 and y stays positive.
        double x = 0;
        double y = Double.MAX_VALUE;
        
        //Startpunkt für Startwertsuche
        //Funktionsgraph innerhalb des Intervalls [0;1000] grob anschauen
        for(int i = 0; i <= 1000; i += 10) {
            // Samples f at 0, 10, …, 1000, which is 101 points. Exact zeros are skipped because y
            // = 0 would give signY 0, and no sign change could ever be detected. NaN samples fail
            // the comparison and are skipped too. On a tie the first sample wins. Example: f(x) =
            // x - 25 gives -5 at 20 and 5 at 30, so x = 20.
            double tmpY = funktion.getValue(i);
            //effektiver y Wert muss näher an 0 liegen als vorheriger
            if(Math.abs(tmpY) < Math.abs(y) && tmpY != 0) {
                x = i;
                y = tmpY;
            }
        }
        //wenn nur ein Startwert benötigt wird
        if(anzahl == 1) return new double[] { x };
        
        /*
        * Hat rechtsY = f(x+i) oder linksY = f(x-i) ein anderes Vorzeichen als y, 
        * dann muss sich dazwischen eine Nullstelle befinden.
        * i wird schrittweise erhöht, bis sign(y) != sign(rechtsY) oder sign(y) != sign(linksY) gilt.
        */
        int signY = (int) Math.signum(y);
        // i is the distance from x and grows by 10 on both sides at once.
        int i = 0,
            signRechtsY = 0,
            signLinksY = 0;
        
        do {
            // The search gives up only when both x + i and x - i lie outside [-1000;1000], so one
            // side may still be evaluated beyond its limit. For x = 0 the last tried i is 1000,
            // and the exception follows at i = 1010.
            i += 10;
            
            //exception werfen wenn x - i sowie x + i außerhalb des Intervalls [-1000;1000] liegen
            if(x + i > 1000 && x - i < -1000) throw new Exception("Startwerte konnten nicht automatisch ermittelt werden");
            
            signRechtsY = (int) Math.signum(funktion.getValue(x + i));
            signLinksY = (int) Math.signum(funktion.getValue(x - i));
            
        } while(signRechtsY*signY != -1 && signLinksY*signY != -1);
        
        //Wenn die linke Seite ein anderes Vorzeichen ergab, muss i invertiert werden
        if(signLinksY*signY == -1) i = -i;
            
        // If both sides changed sign, the left one is used. Continuing the example: at i = 10,
        // f(30) = 5 differs in sign from f(20) = -5, giving {20, 30}.
        return new double[] { x, x + i };
    }
    
    /**
     * Enum welches verfügbare numerische Lösungsverfahren zusammenfasst. <br>
     * Zur Umwandlung von Eingabestrings wird die Methode fromString(String) angeboten.<br>
     */
    public enum Methode {
        //Man beachte, dass bei Bisektion und Regula Falsi die Startwerte eine reelle Nullstelle "einschließen" müssen
        /** 
         * Newton: benötigt einen Startwert x_0 und wählt weitere Punkte aus der Tangente der Funktion an diesem Punkt.
         */
        NEWTON,
        /**
         * Bisektion: benötigt Startwerte f(x_0) < 0 < f(x_1) und halbiert das Intervall, in dem die Nullstelle liegt, 
         * wiederholt durch wählen eines neuen Startpunktes (x_n).
         */
        BISEKTION,
        /**
         * Regula Falsi: benötigt Startwerte f(x_0) < 0 < f(x_1) und wählt neue Punkte aus der Sekante durch (x_0, f(x_0)) 
         * und (x_1, f(x_1)).
         */
        REGULA_FALSI;
        
        /**
         * Liefert ein Element von Methode anhand seines Namens (Groß-/Kleinschreibung wird ignoriert).
         * @param str der String, welcher als Algorithmus interpretiert werden soll. 
         * @return element of Methode
         * @throws java.lang.Exception wenn keine Übereinstimmungen mit str und einem Element von Methode gefunden werden können.
         */
        public static Methode fromString(String str) throws Exception {
            // Lowercasing lets "Newton", "Regula Falsi" and "Bisektion" from the combo box match.
            str = str.toLowerCase();
            if(str.equals("newton")) return NEWTON;
            else if(str.equals("bisektion")) return BISEKTION;
            else if(str.equals("regula falsi")) return REGULA_FALSI;
            else throw new Exception("ungültiger Algorithmus");
        }
        
        /**
         * Liefert die Anzahl der für methode gebrauchten Startwerte.
         * @param methode Methode
         * @return NEWTON: <b> 1 </b>; BISEKTION und REGULA_FALSI: <b> 2 </b>
         */
        public static int startwerte(Methode methode) {
            // Every constant other than NEWTON needs two values.
            if(methode == NEWTON) return 1;
            else return 2;
        }
    }
    
    /**
     * nächsterSchritt() throws this to signal success, not failure. start() catches it as its
     * normal exit.
     */
    private class GenauigkeitErreicht extends Exception {}
        
    /** 
     * Startet die Suche der Nullstelle. 
     */
    public double start(FunktionsGUI GUI) throws Exception {
        
        //Titel der Ausgabetabelle ausgeben
        GUI.log(methode.tabellenKopf() + "\n");
        
        //Status der Startwerte ausgeben
        GUI.log(methode.status());
        
        // Each step adds one status line to the log, so a run can write up to MAX_SCHRITTE lines.
        int i = 0;
        try {
            for(; i < MAX_SCHRITTE; i++) {
                methode.nächsterSchritt();
                
                GUI.log(methode.status());
            }
            //keine Nullstelle gefunden nach MAX_SCHRITTEn -> Fehler
            throw new Exception(String.format("nach %d Durchläufen keine Nullstelle gefunden", i));
        } catch(GenauigkeitErreicht e) {
            // The step that reached the accuracy threw before its status was logged in the loop,
            // so the final state is logged here. Any other exception passes on to the caller.
            GUI.log(methode.status());
            return methode.wert();
        }
    }

    /**
     * Formatiert eine double Zahl.
     * @param zahl Zahl die formatiert werden soll.
     * @return Formatierter Datenstring.
     */
    public String format(double zahl) {
        return formatter.format(zahl);
    }
    
    //max schritte bis die Suche abgebrochen wird
    public static final int MAX_SCHRITTE = 500000;
    public static final double EPSILON = 1e-13;
    
    /**
     * Vergleicht zwei double Zahlen unter Berücksichtigung von EPSILON.
     * @param wert Gemessener oder vom Algorithmus berechneter Wert.
     * @param vergleichsWert Genau bekannter Wert.
     * @return True wenn |wert - vergleichsWert| < EPSILON
     */
    private boolean vergleicheGenauigkeit(double wert, double vergleichsWert) {
        // This is an open interval: |wert - vergleichsWert| < EPSILON. A distance of 5e-14 passes,
        // while exactly 1e-13 does not. NaN always gives false, which is why callers check for NaN
        // separately.
        return wert + EPSILON > vergleichsWert && wert - EPSILON < vergleichsWert;
    }
    
    private boolean isNaN(double zahl) {
        return Double.doubleToLongBits(zahl) == Double.doubleToLongBits(Double.NaN);
    }
    
    private boolean isInfinity(double zahl) {
        return Double.doubleToLongBits(zahl) == Double.doubleToLongBits(Double.POSITIVE_INFINITY) || Double.doubleToLongBits(zahl) == Double.doubleToLongBits(Double.NEGATIVE_INFINITY);
    }
    
    //--------------- Verfahrensklassen ---------------//
        
    private interface Verfahren {
        void nächsterSchritt() throws GenauigkeitErreicht, Exception;
        double wert();
        String status();
        String tabellenKopf();
    }
    
    /**
     * Newton Verfahren benötigt einen Startwert x_0.<br> 
     */
    private class Newton implements Verfahren {
        
        private double x = 0;
        private Funktion ableitung;
        
        public Newton(double[] x) throws Exception {
            if(x.length < 1) throw new Error();
            this.x = x[0];
            ableitung = funktion.ableiten();
        }
        
        @Override
        public void nächsterSchritt() throws Exception, GenauigkeitErreicht {
            double ableitungAnX = ableitung.getValue(x);
            
            //Fall, dass Steigung 0 -> Fehler
            if(ableitungAnX == 0) throw new Exception("f'(x_n) = 0");
            if(isNaN(ableitungAnX)) throw new Exception("Definitionsbereich der Ableitung überschritten: x_n = " + x);
            
            // The Newton step is x - f(x)/f'(x). For f(x) = x² - 2 at x = 1: f = -1 and f' = 2, so
            // the new x is 1.5.
            double xAlt = x;
            x -= funktion.getValue(x) / ableitungAnX;
            
            // Accuracy is judged on f at the new x, or reached when the step is too small to
            // change x in double. A NaN x makes this comparison false, so the NaN check after it
            // is still reached.
            if(vergleicheGenauigkeit(funktion.getValue(x), 0) || x == xAlt) throw new GenauigkeitErreicht();
            if(isNaN(x)) throw new Exception("Definitionsbereich überschritten");
        }
        
        @Override
        public double wert() {
            return x;
        }
        
        @Override
        public String tabellenKopf() {
            return "x\tf(x)\tf'(x)";
        }
        
        @Override
        public String status() {
            return (formatter.format(x) + "\t"
                   + formatter.format(funktion.getValue(x)) + "\t"
                   + formatter.format(ableitung.getValue(x)) + "\n");
        }
    }
    
    /** 
    * Regula Falsi benötigt 2 Startwerte x_1, x_2 bei denen f(x_1) < 0 < f(x_2)
    */
    private class RegulaFalsi implements Verfahren {
        
        private double x1, y1,
                       x2, y2;
    
        public RegulaFalsi(double[] x) throws Exception {
            //mindestens 2 Startwerte müssen vorhanden sein
            if(x.length < 2) throw new Error("zu wenig Startwerte für Regula Falsi");
            
            //Der erste Startwert sollte der mit dem negativen Funktionswert sein
            y1 = funktion.getValue(x1 = x[0]);
            // A start value with f exactly 0 or NaN is not swapped, and then fails the sign check
            // below. A strict sign change is therefore required, and after construction y1 < 0 <
            // y2.
            if(y1 > 0) {
                //mit einem Swap die Startwerte umkehren
                y2 = y1;
                x2 = x1;
                y1 = funktion.getValue(x1 = x[1]);
            }
            else y2 = funktion.getValue(x2 = x[1]);
            
            //ungültige Startwerte
            if(Math.signum(y1)*Math.signum(y2) != -1) throw new Exception("ungültige Startwerte");
        }
        
        /**
         * The next x is where the secant through (x1, y1) and (x2, y2) crosses the axis. y1 - y2
         * is never 0 because the signs stay opposite. Example: (0, -2) and (2, 2) give x = 1.
         */
        @Override
        public void nächsterSchritt() throws GenauigkeitErreicht, Exception {
            //Schnittpunkt der Sekante durch (x1, y1) und (x2, y2) mit der x-Achse
            double x = (x2 * y1 - x1 * y2) / (y1 - y2),
            	   y = funktion.getValue(x);
            
            //ersetze Punkt mit bestimmtem Vorzeichen
            if(y < 0) {
                // A negative y replaces point 1; zero or positive replaces point 2, which keeps y1
                // < 0 ≤ y2.
                x1 = x;
                y1 = y;
            } else {
                x2 = x;
                y2 = y;
            }
            
            if(vergleicheGenauigkeit(y, 0)) throw new GenauigkeitErreicht();
            if(isNaN(y)) throw new Exception("Definitionsbereich überschritten");
        }
        
        @Override
        public double wert() {
            // Returns the endpoint with the smaller |f|, and x2 on a tie.
            return Math.abs(y1) < Math.abs(y2) ? x1 : x2;
        }

        @Override
        public String tabellenKopf() {
            return "x1\tf(x1)\tx2\tf(x2)";
        }
        
        @Override
        public String status() {
            return (formatter.format(x1) + "\t"
                   + formatter.format(y1) + "\t"
                   + formatter.format(x2) + "\t"
                   + formatter.format(y2) + "\n");
        }
    }
    
    /**
    * Bisektion benötigt 2 Startwerte x_1, x_2 bei denen f(x_1) < 0 < f(x_2)
    */
    private class Bisektion implements Verfahren {
    
        private double x1, x2,
                       y1, y2;

        public Bisektion(double[] x) throws Exception {
            //mindestens 2 Startwerte müssen vorhanden sein
            if(x.length < 2) throw new Error("zu wenig Startwerte für Bisektion");
            
            //Der erste Startwert sollte der mit dem negativen Funktionswert sein
            y1 = funktion.getValue(x1 = x[0]);
            // Same ordering as in RegulaFalsi: after construction y1 < 0 < y2.
            if(y1 > 0) {
                //mit einem Swap die Startwerte umkehren
                y2 = y1;
                x2 = x1;
                y1 = funktion.getValue(x1 = x[1]);
            }
            else y2 = funktion.getValue(x2 = x[1]);
            
            //ungültige Startwerte
            if(Math.signum(y1)*Math.signum(y2) != -1) throw new Exception("ungültige Startwerte");
        }

        @Override
        public void nächsterSchritt() throws GenauigkeitErreicht, Exception {
            // Midpoint of the bracket, so the interval halves each step; [20;30] gives 25.
            double x = (x1 + x2) / 2,
                   y = funktion.getValue(x);
            
            //x1 und x2 sind benachbarte double-Zahlen, das Intervall lässt sich nicht weiter halbieren
            if(x == x1 || x == x2) throw new GenauigkeitErreicht();
            
            // A positive y replaces point 2. Zero, negative and NaN replace point 1, and NaN then
            // ends the search below.
            if(y > 0) {
                //ersetze Punkt mit bestimmtem Vorzeichen
                x2 = x;
                y2 = y;
            } else {
                x1 = x;
                y1 = y;
            }
            
            if(vergleicheGenauigkeit(y, 0)) throw new GenauigkeitErreicht();
            if(isNaN(y)) throw new Exception("Definitionsbereich überschritten");
            // Of the three methods, only Bisektion stops on an infinite value.
            if(isInfinity(y)) throw new Exception("Funktionswert " + formatter.format(y));
        }
        
        @Override
        public double wert() {
            // Returns the endpoint with the smaller |f|, and x2 on a tie.
            return Math.abs(y1) < Math.abs(y2) ? x1 : x2;
        }

        @Override
        public String tabellenKopf() {
            return "x1\tf(x1)\tx2\tf(x2)";
        }
        
        @Override
        public String status() {
            return (formatter.format(x1) + "\t"
                   + formatter.format(y1) + "\t"
                   + formatter.format(x2) + "\t"
                   + formatter.format(y2) + "\n");
        }
    }
}
