/*
 * Parses a formula in x into a tree of FunktionsTyp nodes, which it can then evaluate, derive
 * symbolically and print. The constructor rewrites the text in fixed steps: it normalizes signs,
 * separators and implicit products, tags every bracket pair with a shared number, wraps signed
 * operands and then ^, * and / operations in new numbered brackets, and finally splits the text at
 * operators and tags into FunktionsString pieces. funktionAusArray and klammerAusStrings build
 * those pieces recursively into Klammer nodes, whose FunktionsInstanz lists are evaluated strictly
 * left to right, so precedence comes only from the inserted brackets. ableiten builds a new tree
 * from derivative rules and, like parsing, passes it through aufraeumen, which folds constants and
 * may return a different node.
 */
package de.bellemex.facharbeit;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * stellt eine Funktion, welche aus einem String erzeugt wird, dar und ermöglicht es, Funktionswerte abzufragen und
 * deren Ableitung abzufragen
 */
public class Funktion {

    /**
     * @return ein String, welches funktional gleich der Funktion ist und etwas besser formatiert als die Eingabe
     */
    public String print() {
        // Delegates to the root node. The root has already been through aufraeumen, so constants
        // are folded and moved: input "2*x" prints as "(x*2.0)".
        return funktionsObjekt.print();
    }
    //Objekt, das die Funktion an der Stelle x mithilfe von Rekursion auswertet
    private FunktionsTyp funktionsObjekt = null;

    /**
     * erzeugt ein neues Funktionsobjekt
     *
     * @param funktion ein String, welche den folgenden Regeln folgen muss, damit der String als Funktion zu interpretieren ist:
     *                 <ol>
     *                 <li>es wird eine Variable verwendet (x)</li>
     *                 <li>es sind keine Wörter außer den Variablen und den unten aufgelisteten Funktionen erlaubt</li>
     *                 <li>es sind folgende Funktionen nutzbar:
     *                 <ul>
     *                 <li>sin</li>
     *                 <li>cos</li>
     *                 <li>tan</li>
     *                 <li>sec</li>
     *                 <li>ln</li>
     *                 <li>abs (absoluter Betrag)</li>
     *                 <li>sgn (Vorzeichen)</li>
     *                 </ul>
     *                 <p>
     *                 alle anderen Funktionen sind nicht umsetzbar.</li>
     *                 <li>es sind alle Rechenarten nutzbar (Addition, Substraktion, Multiplikation, Division und Potenzen)</li>
     *                 <li>es müssen alle Klammern gesetzt werden, an denen nicht schon die Rechenregel "Punkt vor Strich" gilt</li>
     *                 <li>es können Kommas und Punkte (simultan) als Dezimaltrennzeichen verwendet werden</li>
     *                 <li>für die Konstanten e und pi sind die jeweiligen Wörter als Konstanten nutzbar</li>
     *                 </ol>
     * @throws Exception falls der String nicht den Regeln entspricht
     */
    public Funktion(String funktion) throws Exception {
        //parsen

        //entfernt Leerzeichen
        //z.B.: aus der Funktion y = 2 * 3y^2 wird: y=2*3y^2
        funktion = funktion.replaceAll("\\s+", "");

        //ersetzt "−" durch "-"
        funktion = funktion.replaceAll("−", "-");

        //entfernt führende Vorzeichen
        //z.B.: aus -y wird 0-y
        //negative Exponenten bleiben, wie sie sind
        funktion = funktion.replaceAll("^-|(?<=\\()-", "0-");

        //ersetzt Kommas durch Punkte
        //z.B.: aus 5,2 wird 5.2
        funktion = funktion.replaceAll(",(?=\\d)", ".");

        //ersetzt : durch /
        funktion = funktion.replaceAll(":", "/");

        //fügt hinzu: E/Pi/x vor und nach Ziffer und Ziffer und E/Pi/x
        //z.B.: aus 5(2x + 5)-1 wird 5*(2*x+5)-1
        {
            // Four alternatives, each with its own groups: a constant or x before a digit, a digit
            // before a constant or x, ")" before a digit or letter, and a digit, constant or ")"
            // before "(". The replacement names all eight groups, but groups from alternatives
            // that did not match add nothing, so only the matched pair is rejoined with "*"
            // between them.
            Pattern multi = Pattern.compile("(e|pi|x)([0-9\\.])|(\\d)(e|pi|x)|(\\))([0-9\\.a-z])|([0-9]|e|pi|\\))(\\()", Pattern.CASE_INSENSITIVE);

            // Each pass inserts one "*" and compiles a fresh matcher on the new text, so
            // overlapping cases are handled in turn: "2x3" becomes "2*x3", then "2*x*3". The loop
            // ends once no such pair remains.
            while (multi.matcher(funktion).find())
                funktion = multi.matcher(funktion).replaceFirst("$1$3$5$7*$2$4$6$8");
        }

        //nummeriere Klammern
        //@nummer+(Klammer)
        int maxKlammerIndex = 0;
        {
            // Finds the brackets in text order, so the stack below pairs each ")" with the most
            // recent unclosed "(".
            Matcher nummerieren = Pattern.compile("\\(|\\)").matcher(funktion);
            int num = 0;
            //neue Funktion
            StringBuffer fkt = new StringBuffer();
            //arraylist als Stapelspeicher für Klammerindizes
            ArrayList<Integer> offeneKlammern = new ArrayList<Integer>();

            while (nummerieren.find()) {
                if (nummerieren.group(0).equals("(")) {
                    // Opening brackets get consecutive numbers in reading order. The number is
                    // pushed so that the matching ")" can reuse it: "(x+(1))" becomes
                    // "@0(x+@1(1@1)@0)".
                    num = maxKlammerIndex++;
                    offeneKlammern.add(num);
                } else {
                    // A ")" with no open bracket, as in "x)+(1", stops parsing at once.
                    if (offeneKlammern.size() == 0)
                        throw new Exception("falsche Klammerung");
                    num = offeneKlammern.remove(offeneKlammern.size() - 1);
                }

                // The format gives, for example, "@3$0". appendReplacement then expands $0 to the
                // bracket itself, giving "@3(" or "@3)". Both brackets of a pair carry the same
                // number, which later patterns use as a backreference to find the matching end.
                nummerieren.appendReplacement(fkt,
                        String.format("@%d$0", num));
            }
            // Copies the text after the last bracket, or the whole text if there are no brackets.
            nummerieren.appendTail(fkt);

            funktion = fkt.toString();

            //prüft, ob alle Klammern geschlossen wurden
            if (offeneKlammern.size() != 0)
                throw new Exception("falsche Klammerung");
        }

        //setzt Klammern um ein Minus direkt nach einem Rechenzeichen
        //z.B.: aus 2^-x wird 2^@1(0-x@1)
        {
            // A "-" directly after + - * / or ^ is a sign, not an operator. Its operand is a
            // number, x, e, pi, or a whole numbered bracket with an optional function name, found
            // by the lazy match up to the "@n)" with the same number. maxKlammerIndex continues
            // after the numbers already given, so a new bracket never reuses a tag.
            Pattern negativ = Pattern.compile("(?<=[+\\-*/^])-([0-9\\.]+|x|e|pi|[a-z]*@(\\d+)\\(.+?@\\2\\))", Pattern.CASE_INSENSITIVE);
            // Each pass wraps one signed operand as "@k(0-operand@k)". The new minus follows "0",
            // not an operator, so it is not matched again. With tags 0 already used,
            // "x*-sin@0(x@0)" becomes "x*@1(0-sin@0(x@0)@1)".
            while (negativ.matcher(funktion).find())
                funktion = negativ.matcher(funktion).replaceFirst(String.format("@%1$d(0-$1@%1$d)", maxKlammerIndex++));
        }

        //setze Klammern bei Punkt vor Strich
        {
            //Punktrechnung
            ArrayList<String> punktVorStrichs = new ArrayList<String>(2);
            // Powers get a full pass of their own first, so that in the second pass a power
            // bracket counts as one operand of * or /. "2*x^3" first becomes "2*@0(x^3@0)", then
            // "@1(2*@0(x^3@0)@1)". Sums and differences are never wrapped.
            punktVorStrichs.add("\\^");
            punktVorStrichs.add("[/*]");

            //führt jeden Schritt (^, / und *) nacheinander aus
            for (int i = 0; i < punktVorStrichs.size(); i++) {

                //sucht nach Punktrechnungen
                Pattern punktVorStrich = Pattern.compile("((([0-9\\.]+|x|e|pi)|([a-z]*@)(\\d+)\\(.+?@\\5\\))"
                        + punktVorStrichs.get(i)
                        + "([0-9\\.]+|x|e|pi|[a-z]*@(\\d+)\\(.+?@\\7\\)))", Pattern.CASE_INSENSITIVE);
                // Offset where the next search starts. Text before it is kept as it is and only
                // the rest is matched.
                int index = 0;

                // The matcher is rebuilt on the tail after every wrap, because funktion has
                // changed.
                for (Matcher matcher = punktVorStrich.matcher(funktion.substring(index)); matcher.find(); matcher = punktVorStrich.matcher(funktion.substring(index))) {

                    //setzt neue Klammer um die Punktrechnung und passt den index an
                    funktion = funktion.substring(0, index)
                            + matcher.replaceFirst(String.format("@%1$d($0@%1$d)", maxKlammerIndex));

                    // Length of the left operand's leading text: the whole token for a number, x,
                    // e or pi (group 3), or the function name plus "@" for a bracket (group 4).
                    int verschieben = 0;
                    if (matcher.group(3) != null)
                        verschieben = matcher.group(3).length();
                    else
                        verschieben = matcher.group(4).length();
                    // Moves index past "@k(", that leading text and one more character. For "2*3"
                    // the result is "@0(2*3@0)" with index 0 + 3 + 1 + 1 = 5, the position of the
                    // right operand 3. For "sin@3(x@3)*2" wrapped as "@5(...)" the step 3 + 4 + 1
                    // = 8 lands on the "(" after the one-digit tag, inside that bracket.
                    // maxKlammerIndex is raised here, after the replacement has used its old
                    // value.
                    index += matcher.start() + String.format("@(%d", maxKlammerIndex++).length() + verschieben + 1;
                }
            }
        }

        //wandle String in Funktionen um
        {
            //sucht Operatoren und nummerierte Klammern, um den String zu teilen
            Matcher abschnitte = Pattern.compile("[+\\-/*^]|@[0-9\\.]+[\\(\\)]")
                    .matcher(funktion);
            // Start of the text not yet assigned to a piece.
            int letzterAbschnitt = 0;
            // Number of the last tag seen. It is not reset for plain operators, but it is read
            // only for pieces that end in a bracket.
            int klammerNummer = 0;
            // Flat list of pieces, each holding the text before an operator or tag together with
            // that operator or bracket character.
            ArrayList<FunktionsString> funktionen = new ArrayList<FunktionsString>();

            // A text such as "@0(x+1@0)*2" gives the pieces ("", "(", 0), ("x", "+"), ("1", ")",
            // 0) and ("", "*"), and after the loop ("2", "*").
            while (abschnitte.find()) {
                int position = abschnitte.start();
                char operator = funktion.charAt(position);

                if (operator == '@') {
                    // For a tag, the characters after "@" are read until the bracket. Each step
                    // parses the digits seen so far, so at the end klammerNummer holds the full
                    // number and operator holds "(" or ")". For "@12(" it parses "1", then "12".
                    for (int i = 2; (operator != '(' && operator != ')'); i++) {
                        operator = funktion.charAt(position + i);

                        try {
                            klammerNummer = Integer.parseInt(
                                    funktion.substring(position + 1, position + i));
                        } catch (Exception e) {
                            // The split pattern also accepts dots in a tag, such as "@1.2(". Such
                            // digits do not parse, and only that text is reported as the message.
                            throw new Exception(funktion.substring(position + 1, position + i));
                        }
                    }
                }

                //speichert den Abschnitt vor dem Operator bzw. der Klammer
                funktionen.add(new FunktionsString(funktion.substring(letzterAbschnitt, position), operator, klammerNummer));

                // The next piece starts after the operator. For a tag it also starts after the
                // digits and bracket: position + 1 + 1 + 2 is just past the four characters of
                // "@12(".
                letzterAbschnitt = position + 1;
                if (operator == '(' || operator == ')')//muss + 1 enthalten um die Klammer zu überspringen
                    letzterAbschnitt += 1 + String.valueOf(klammerNummer).length();
            }
            // Text after the last operator or tag becomes a final piece. Its "*" is never applied,
            // because Klammer.y does not read the last element's operator.
            if (letzterAbschnitt < funktion.length())
                funktionen.add(new FunktionsString(funktion.substring(letzterAbschnitt), '*', 0));

            //rekursiv die Funktion Klammer nach Klammer bauen
            funktionsObjekt = funktionAusArray(funktionen)
                    .aufraeumen();
        }
    }

    /**
     * wertet die Funktion mit dem Wert x aus
     *
     * @param x die Stelle
     * @return den Funktionswert der Stelle x
     */
    public double getValue(double x) {
        // Evaluates the tree recursively from the root. No y method changes the tree, so repeated
        // calls with the same x give the same value.
        return funktionsObjekt.y(x);
    }

    /**
     * Wraps an existing tree without parsing. ableiten uses it for the derived tree.
     */
    private Funktion(FunktionsTyp funktion) {
        funktionsObjekt = funktion;
    }

    /**
     * leitet die Funktion ab und gibt das Ergebnis wiederum als Funktion zurück
     *
     * @return die abgeleitete Funktion
     * @throws Exception falls die Funktion nicht automatisch abgeleitet werden kann. Um dieses Problem zu umgehen,
     *                   müssen Klammern so gesetzt werden, dass in jeder Klammer maximal 2 Multiplikationen,
     *                   Divisionen und Potenzen sind.
     */
    public Funktion ableiten() throws Exception {
        // Derives the tree, then simplifies the result. For "2*x", stored as (x*2.0), the product
        // rule gives ((1*2)+(x*0)), which aufraeumen reduces to the constant 2.
        return new Funktion(funktionsObjekt.ableiten()
                .aufraeumen());
    }

    /**
     * One piece of the split text: the text before a split point and the operator or bracket
     * character found there. klammerAusStrings later sets a closing piece's operator to "*" so
     * that it reads as a plain operand inside its bracket.
     */
    private class FunktionsString
    {
        String funktion;
        char operator;
        /**
         * Tag number, compared only for pieces whose operator is "(" or ")".
         */
        int klammerNummer;

        public FunktionsString(String aFunktion, char aOperator, int aKlammerNummer)
        {
            funktion = aFunktion;
            operator = aOperator;
            klammerNummer = aKlammerNummer;
        }
    }

    //Rechenart zwischen zwei Teilen einer Funktion
    private enum Rechenart
    {
        ADDITION, SUBSTRAKTION, MULTIPLIKATION, DIVISION, POTENZ;

        /**
         * Accepts exactly the five operator characters. Any other character, including a bracket,
         * throws, and klammerAusStrings catches that to keep its default.
         */
        public static Rechenart fromChar(char zeichen) throws Exception {
            switch (zeichen) {
                case '+':
                    return ADDITION;
                case '-':
                    return SUBSTRAKTION;
                case '*':
                    return MULTIPLIKATION;
                case '/':
                    return DIVISION;
                case '^':
                    return POTENZ;
                default:
                    throw new Exception("ungültiges Rechenzeichen " + zeichen);
            }
        }

        /**
         * Inverse of fromChar, used by Klammer.print. Every value other than the first four maps
         * to "^".
         */
        public static char toChar(Rechenart rechenart)
        {
            switch(rechenart)
            {
                case ADDITION:
                    return '+';
                case SUBSTRAKTION:
                    return '-';
                case MULTIPLIKATION:
                    return '*';
                case DIVISION:
                    return '/';
                default:
                    return '^';
            }
        }

        /**
         * Plain double arithmetic. Division by zero gives an infinity or NaN rather than an
         * exception, and a negative base with a fractional exponent gives NaN from Math.pow.
         */
        public static double rechnen(double links, Rechenart rechenart, double rechts)
        {
            switch(rechenart)
            {
                case ADDITION:
                    return links + rechts;
                case SUBSTRAKTION:
                    return links - rechts;
                case MULTIPLIKATION:
                    return links * rechts;
                case DIVISION:
                    return links / rechts;
                case POTENZ:
                    return Math.pow(links, rechts);
                default:
                    return 0;
            }
        }
    }

    //rekursiv die Funktion klammerweise auswerten
    //@return: Klammer
    private FunktionsTyp funktionAusArray(ArrayList<FunktionsString> funktionen) throws Exception {
        //objekte ist immer so:
        //funktion 1 rechenart1 funktion2 rechenart2 funktion3
        //rechenart[i] steht immer zwischen funktion[i] und funktion[i+1]
        ArrayList<FunktionsInstanz> objekte = new ArrayList<FunktionsInstanz>();

        // Builds the elements of one bracket level. klammerAusStrings removes the pieces of a
        // nested bracket from this same list, so i always points at a piece of this level.
        for (int i = 0; i < funktionen.size(); i++)
        {
            FunktionsString f = funktionen.get(i);
            Rechenart operator = null;
            FunktionsInstanz fkt;


            // For a "(" piece, the text before the tag is the function name, such as "sin" in
            // "sin@2(", or empty for a plain bracket.
            if (f.operator == '(') {
                // Returns the inner tree together with the operator after the bracket. The
                // wrappers below take only the tree and keep that operator.
                fkt = klammerAusStrings(funktionen, i);

                //wenn vor der Klammer ein Funktionsname steht, wird die entsprechende Funktion erzeugt:
                if (f.funktion.matches("sin|cos|tan|sec"))
                    fkt = new FunktionsInstanz(new Trigonometrie(f.funktion, fkt.funktion), fkt.rechenart);
                else if (f.funktion.equals("ln")) {
                    fkt = new FunktionsInstanz(new Logarithmus(fkt.funktion), fkt.rechenart);
                } else if (f.funktion.equals("abs")) {
                    fkt = new FunktionsInstanz(new Betrag(fkt.funktion), fkt.rechenart);
                } else if (f.funktion.equals("sgn")) {
                    fkt = new FunktionsInstanz(new Signum(fkt.funktion), fkt.rechenart);
                } else if (f.funktion.length() != 0)//eine einfache Klammer hat keinen Funktionsnamen
                    throw new Exception(String.format("ungültiger Funktionstyp: %s", f.funktion));
            } else {
                // For other pieces, the character after the text is an operator joining this
                // element to the next.
                operator = Rechenart.fromChar(f.operator);

                // An empty text comes right after a closing tag, as in "@0)*2". Such a piece
                // carries only the operator after the bracket, so it replaces the operator of the
                // element just added and overrides the value klammerAusStrings chose.
                if (f.funktion.length() == 0) {
                    objekte.get(objekte.size() - 1).rechenart = operator;
                    continue;
                } else if (f.funktion.matches("e|pi|[0-9\\.]+"))
                    fkt = new FunktionsInstanz(new Konstante(f.funktion), operator);
                else if (f.funktion.equals("x"))
                    fkt = new FunktionsInstanz(new X(), operator);
                else
                    throw new Exception(String.format("ungültiger Funktionstyp: %s", f.funktion));
            }
            objekte.add(fkt);
        }
        // Each level becomes a Klammer, even with a single element. aufraeumen later unwraps
        // single-element brackets.
        return new Klammer(objekte);
    }

    /**
     * Moves the pieces after position i, up to the ")" with the same number, out of funktionen
     * into a new list and builds them recursively. Nested pairs have other numbers, so their
     * pieces move along and are handled in the recursive call.
     */
    private FunktionsInstanz klammerAusStrings(ArrayList<FunktionsString> funktionen, int i) throws Exception {
        ArrayList<FunktionsString> parameter = new ArrayList<FunktionsString>();
        int klammerNummer = funktionen.get(i).klammerNummer;
        // Default operator after the bracket. It is kept when no further piece exists or when that
        // piece's character is not an operator.
        Rechenart operator = Rechenart.MULTIPLIKATION;

        while (i + 1 < funktionen.size()) {
            FunktionsString param = funktionen.remove(i + 1);
            parameter.add(param);

            if (param.operator == ')' && klammerNummer == param.klammerNummer) {
                try {
                    // funktionen.get(i + 1) is now the piece after the closing tag, and this looks
                    // one piece further. When that next piece has empty text, funktionAusArray
                    // takes its operator and overwrites the value chosen here.
                    if (i + 2 < funktionen.size())
                        operator = Rechenart.fromChar(funktionen.get(i + 2).operator);
                } catch (Exception e) {

                }

                // Turns the closing piece into an ordinary operand: ("1", ")") becomes ("1", "*").
                // The recursion then treats its text as the last element, whose operator
                // evaluation does not use.
                param.operator = '*';
                break;
            }
        }
        // The "(" piece itself stays at index i for the caller, which reads its function name.
        return new FunktionsInstanz(funktionAusArray(parameter), operator);
    }

    /**
     * One element of a Klammer: a node and the operator between it and the next element. Both
     * fields are mutable, and aufraeumen replaces them in place.
     */
    private class FunktionsInstanz
    {
        FunktionsTyp funktion = null;
        Rechenart rechenart = null;

        public FunktionsInstanz(FunktionsTyp aFunktion, Rechenart aRechenart)
        {
            funktion = aFunktion;
            rechenart = aRechenart;
        }
    }

    /**
     * The variable itself. Its derivative is the constant 1, and it never simplifies further.
     */
    private class X implements FunktionsTyp
    {
        public X(){}

        @Override
        public double y(double x) {
            return x;
        }

        @Override
        public FunktionsTyp ableiten() {
            return new Konstante(1);
        }

        @Override
        public FunktionsTyp aufraeumen() {
            return this;
        }

        @Override
        public String print() {
            return "x";
        }
    }

    //repräsentiert eine Konstante und wertet die Funktion aus
    //den Wert, den die Konstante jeweils hat, wird beim Erstellen festgelegt
    private class Konstante implements FunktionsTyp
    {
        public Konstante(double wert)
        {
            this.wert = wert;
        }

        /**
         * Accepts "e", "pi" or a decimal number. Text such as "1.2.3" passes the caller's pattern,
         * but Double.parseDouble throws NumberFormatException on it, and that exception leaves the
         * Funktion constructor.
         */
        public Konstante(String wert)
        {
            if(wert.equals("e"))
                this.wert = Math.E;
            else if(wert.equals("pi"))
                this.wert = Math.PI;
            else
                this.wert = Double.parseDouble(wert);
        }

        private double wert = 0;

        public double y(double x)
        {
            return wert;
        }

        @Override
        public FunktionsTyp ableiten() {
            return new Konstante(0);
        }

        @Override
        public FunktionsTyp aufraeumen() {
            return this;
        }

        @Override
        public String print() {
            // Always prints as a double, so 2 prints as "2.0".
            return Double.toString(wert);
        }
    }

    /**
     * Applies sin, cos, tan or sec, selected by the typ string, to the value of its inner node. In
     * y, any typ other than sin, cos or tan is evaluated as sec.
     */
    private class Trigonometrie implements FunktionsTyp
    {
        public Trigonometrie(String typ, FunktionsTyp parameter)
        {
            this.typ = typ;
            this.parameter = parameter;
        }

        private String typ;
        private FunktionsTyp parameter;

        public double y(double x)
        {
            // Evaluates the argument first, then the outer function in radians, as Math expects.
            x = parameter.y(x);

            if(typ.equals("sin"))
                return Math.sin(x);
            else if(typ.equals("cos"))
                return Math.cos(x);
            else if(typ.equals("tan"))
                return Math.tan(x);
            else//sec
                return 1d/Math.cos(x);
        }

        /**
         * Chain rule: a product bracket of the outer derivative and the argument's derivative, so
         * sin(u) gives cos(u) * u'.
         */
        @Override
        public FunktionsTyp ableiten() throws Exception {
            ArrayList<FunktionsInstanz> liste = new ArrayList<FunktionsInstanz>();

            if(typ.equals("sin"))
            {
                liste.add(new FunktionsInstanz(new Trigonometrie("cos", parameter), Rechenart.MULTIPLIKATION));
            }
            else if(typ.equals("cos"))
            {
                liste.add(new FunktionsInstanz(new Konstante(-1), Rechenart.MULTIPLIKATION));//leitet cos(x) ab, ergibt -1 * sin(x)
                liste.add(new FunktionsInstanz(new Trigonometrie("sin", parameter), Rechenart.MULTIPLIKATION));
            }
            else if(typ.equals("tan"))
            {
                // Builds tan' = sec^2 as its own bracket (sec(u)^2), because the surrounding
                // product is folded left to right.
                ArrayList<FunktionsInstanz> liste2 = new ArrayList<FunktionsInstanz>();

                liste2.add(new FunktionsInstanz(new Trigonometrie("sec", parameter), Rechenart.POTENZ));
                liste2.add(new FunktionsInstanz(new Konstante(2), Rechenart.MULTIPLIKATION));
                liste.add(new FunktionsInstanz(new Klammer(liste2), Rechenart.MULTIPLIKATION));
            }
            else if(typ.equals("sec"))
            {
                // sec' = tan * sec.
                liste.add(new FunktionsInstanz(new Trigonometrie("tan", parameter), Rechenart.MULTIPLIKATION));
                liste.add(new FunktionsInstanz(new Trigonometrie("sec", parameter), Rechenart.MULTIPLIKATION));
            }
            // The argument's derivative is appended for every type and becomes the last factor.
            liste.add(new FunktionsInstanz(parameter.ableiten(), Rechenart.MULTIPLIKATION));

            return new Klammer(liste);
        }

        /**
         * Simplifies the argument. If it became a constant, the whole call is constant and is
         * computed with y(0), since x no longer matters: sin(pi) becomes
         * Konstante(Math.sin(Math.PI)).
         */
        @Override
        public FunktionsTyp aufraeumen() {
            parameter = parameter.aufraeumen();
            if(parameter instanceof Konstante)
                return new Konstante(y(0));
            return this;
        }

        @Override
        public String print() {
            return typ + "(" + parameter.print() + ")";
        }
    }

    /**
     * Natural logarithm via Math.log, which gives -Infinity for 0 and NaN for negative values.
     */
    private class Logarithmus implements FunktionsTyp
    {
        FunktionsTyp parameter;

        public Logarithmus(FunktionsTyp parameter)
        {
            this.parameter = parameter;
        }

        public double y(double x)
        {
            return Math.log(parameter.y(x));
        }

        @Override
        public FunktionsTyp ableiten() throws Exception {
            // (ln f)' = f' / f, built as the two-element bracket [f' /, f].
            return new Klammer(new FunktionsInstanz(parameter.ableiten(),
                    Rechenart.DIVISION),
                    new FunktionsInstanz(parameter, Rechenart.MULTIPLIKATION));
        }

        @Override
        public FunktionsTyp aufraeumen() {
            parameter = parameter.aufraeumen();
            if(parameter instanceof Konstante)
                return new Konstante(y(0));
            return this;
        }

        @Override
        public String print() {
            return "ln(" + parameter.print() + ")";
        }
    }

    private class Betrag implements FunktionsTyp
    {
        FunktionsTyp parameter;

        public Betrag(FunktionsTyp parameter)
        {
            this.parameter = parameter;
        }

        public double y(double x)
        {
            return Math.abs(parameter.y(x));
        }

        @Override
        public FunktionsTyp ableiten() throws Exception {
            // |f|' = sgn(f) * f'
            return new Klammer(new FunktionsInstanz(new Signum(parameter), Rechenart.MULTIPLIKATION),
                    new FunktionsInstanz(parameter.ableiten(), Rechenart.MULTIPLIKATION));
        }

        @Override
        public FunktionsTyp aufraeumen() {
            parameter = parameter.aufraeumen();
            if(parameter instanceof Konstante)
                return new Konstante(y(0));
            return this;
        }

        @Override
        public String print() {
            return "abs(" + parameter.print() + ")";
        }
    }

    private class Signum implements FunktionsTyp
    {
        FunktionsTyp parameter;

        public Signum(FunktionsTyp parameter)
        {
            this.parameter = parameter;
        }

        public double y(double x)
        {
            // Math.signum gives -1.0, 0.0 or 1.0 for ordinary numbers.
            return Math.signum(parameter.y(x));
        }

        @Override
        public FunktionsTyp ableiten() {
            // sgn is piecewise constant, so its derivative is taken as 0 everywhere.
            return new Konstante(0);
        }

        @Override
        public FunktionsTyp aufraeumen() {
            parameter = parameter.aufraeumen();
            if(parameter instanceof Konstante)
                return new Konstante(y(0));
            return this;
        }

        @Override
        public String print() {
            return "sgn(" + parameter.print() + ")";
        }
    }

    //entspricht einer Klammer
    private class Klammer implements FunktionsTyp
    {
        /**
         * Uses the given list directly. aufraeumen later removes and edits its elements.
         */
        public Klammer(ArrayList<FunktionsInstanz> parameter)
        {
            this.parameter = parameter;
        }

        /**
         * Shorthand for a two-element bracket, used by the derivative rules.
         */
        public Klammer(FunktionsInstanz erster, FunktionsInstanz zweiter)
        {
            parameter = new ArrayList<FunktionsInstanz>(2);
            parameter.add(erster);
            parameter.add(zweiter);
        }

        private ArrayList<FunktionsInstanz> parameter = null;

        /**
         * Folds strictly left to right, with element i-1's operator joining the running result to
         * element i. [2 +, 3 *, 4] gives (2+3)*4 = 20, which is why parsing first wraps 3*4 in its
         * own bracket. The last element's operator is never read.
         */
        public double y(double x)
        {
            double ergebnis  = parameter.get(0).funktion.y(x);

            for(int i = 1; i < parameter.size(); i++)
                ergebnis = Rechenart.rechnen(ergebnis, parameter.get(i - 1).rechenart, parameter.get(i).funktion.y(x));
            return ergebnis;
        }

        @Override
        public FunktionsTyp ableiten() throws Exception {
            // The rule is chosen by the first element's operator alone, so a bracket is expected
            // to hold one kind of operator. Products, quotients and powers must have exactly two
            // elements, or an exception is thrown. The result reuses the operands of this bracket
            // rather than copies, but an element of it only where its operator stays the same or
            // is unused; aufraeumen rewrites operators in place.
            Rechenart rechenart = parameter.get(0).rechenart;
            ArrayList<FunktionsInstanz> params = new ArrayList<FunktionsInstanz>();
            ArrayList<FunktionsInstanz> params1;
            ArrayList<FunktionsInstanz> params2;
            FunktionsInstanz fkt1;
            FunktionsInstanz fkt2;

            // A single element is derived alone and keeps its operator.
            if(parameter.size() == 1)
                params.add(new FunktionsInstanz(parameter.get(0).funktion.ableiten(), parameter.get(0).rechenart));
            else if(rechenart == Rechenart.ADDITION || rechenart == Rechenart.SUBSTRAKTION)
            {
                // (f ± g)' = f' ± g', element by element, with the same operators.
                for(int i = 0; i < parameter.size(); i++)
                {
                    FunktionsInstanz fkt = parameter.get(i);
                    params.add(new FunktionsInstanz(fkt.funktion.ableiten(), fkt.rechenart));
                }
            }
            else if(rechenart == Rechenart.MULTIPLIKATION)
            {
                if(parameter.size() != 2)
                    throw new Exception("kann die Funktion nicht automatisch ableiten, bitte Klammern setzen, sodass in jeder Klammer maximal 2 Multiplikationen, Divisionen und Potenzen sind");

                // Product rule: [f *, g] becomes [(f' * g) +, (f * g') +].
                params1 = new ArrayList<FunktionsInstanz>();
                params1.add(new FunktionsInstanz(parameter.get(0).funktion.ableiten(), rechenart));
                params1.add(parameter.get(1));

                params2 = new ArrayList<FunktionsInstanz>();
                params2.add(parameter.get(0));
                params2.add(new FunktionsInstanz(parameter.get(1).funktion.ableiten(), rechenart));
                params.add(new FunktionsInstanz(new Klammer(params1), Rechenart.ADDITION));
                params.add(new FunktionsInstanz(new Klammer(params2), Rechenart.ADDITION));
            }
            else if(rechenart == Rechenart.DIVISION)
            {
                if(parameter.size() != 2)
                    throw new Exception("kann die Funktion nicht automatisch ableiten, bitte Klammern setzen, sodass in jeder Klammer maximal 2 Multiplikationen, Divisionen und Potenzen sind");

                // Quotient rule: [f /, g] becomes [((f' * g) - (g' * f)) /, (g ^ 2)].
                params1 = new ArrayList<FunktionsInstanz>();
                params1.add(new FunktionsInstanz(parameter.get(0).funktion.ableiten(), Rechenart.MULTIPLIKATION));
                params1.add(parameter.get(1));

                params2 = new ArrayList<FunktionsInstanz>();
                params2.add(new FunktionsInstanz(parameter.get(1).funktion.ableiten(), Rechenart.MULTIPLIKATION));
                params2.add(new FunktionsInstanz(parameter.get(0).funktion, Rechenart.MULTIPLIKATION));

                ArrayList<FunktionsInstanz> params3 = new ArrayList<FunktionsInstanz>();
                params3.add(new FunktionsInstanz(new Klammer(params1), Rechenart.SUBSTRAKTION));
                params3.add(new FunktionsInstanz(new Klammer(params2), Rechenart.ADDITION));

                ArrayList<FunktionsInstanz> params4 = new ArrayList<FunktionsInstanz>();
                params4.add(new FunktionsInstanz(parameter.get(1).funktion, Rechenart.POTENZ));
                params4.add(new FunktionsInstanz(new Konstante(2), Rechenart.ADDITION));

                params.add(new FunktionsInstanz(new Klammer(params3), Rechenart.DIVISION));
                params.add(new FunktionsInstanz(new Klammer(params4), Rechenart.ADDITION));
            }
            else if(rechenart == Rechenart.POTENZ)
            {
                if(parameter.size() != 2)
                    throw new Exception("kann die Funktion nicht automatisch ableiten, bitte Klammern setzen, sodass in jeder Klammer maximal 2 Multiplikationen, Divisionen und Potenzen sind");

                fkt1 = parameter.get(0);
                fkt2 = parameter.get(1);
                // With a constant exponent c, this is the power rule combined with the chain rule:
                // c * ((f ^ (c - 1)) * f'). x^3 gives 3 * ((x ^ 2) * 1).
                if(fkt2.funktion instanceof Konstante)//f(x) = x³ →f′(x)= 3x²
                {
                    params.add(new FunktionsInstanz(fkt2.funktion, Rechenart.MULTIPLIKATION));

                    ArrayList<FunktionsInstanz> params5 = new ArrayList<FunktionsInstanz>();
                    params5.add(new FunktionsInstanz(fkt1.funktion, Rechenart.POTENZ));
                    // The new exponent is computed now from the constant's value, so for x^3 it is
                    // the Konstante 2.
                    params5.add(new FunktionsInstanz(new Konstante(fkt2.funktion.y(0) - 1), Rechenart.POTENZ));

                    ArrayList<FunktionsInstanz> params6 = new ArrayList<FunktionsInstanz>();
                    params6.add(new FunktionsInstanz(new Klammer(params5), Rechenart.MULTIPLIKATION));
                    params6.add(new FunktionsInstanz(fkt1.funktion.ableiten(), Rechenart.MULTIPLIKATION));

                    params.add(new FunktionsInstanz(new Klammer(params6), Rechenart.MULTIPLIKATION));
                }
                else//(f^g)' = f^g * (g' * ln(f) + g * f'/f)
                {
                    // Reuses this bracket's own list as the f^g factor instead of building a new
                    // one. The ln f term is a real number only where f is positive.
                    params.add(new FunktionsInstanz(new Klammer(parameter), Rechenart.MULTIPLIKATION));

                    ArrayList<FunktionsInstanz> params5 = new ArrayList<FunktionsInstanz>();
                    params5.add(new FunktionsInstanz(fkt2.funktion.ableiten(), Rechenart.MULTIPLIKATION));
                    params5.add(new FunktionsInstanz(new Logarithmus(fkt1.funktion), Rechenart.MULTIPLIKATION));

                    ArrayList<FunktionsInstanz> params6 = new ArrayList<FunktionsInstanz>();

                    ArrayList<FunktionsInstanz> params7 = new ArrayList<FunktionsInstanz>();
                    params7.add(new FunktionsInstanz(fkt1.funktion.ableiten(), Rechenart.DIVISION));
                    params7.add(new FunktionsInstanz(fkt1.funktion, Rechenart.MULTIPLIKATION));

                    params6.add(new FunktionsInstanz(fkt2.funktion, Rechenart.MULTIPLIKATION));
                    params6.add(new FunktionsInstanz(new Klammer(params7), Rechenart.MULTIPLIKATION));

                    ArrayList<FunktionsInstanz> params8 = new ArrayList<FunktionsInstanz>();
                    params8.add(new FunktionsInstanz(new Klammer(params5), Rechenart.ADDITION));
                    params8.add(new FunktionsInstanz(new Klammer(params6), Rechenart.ADDITION));

                    params.add(new FunktionsInstanz(new Klammer(params8), Rechenart.MULTIPLIKATION));
                }
            }

            // The result is not simplified; both callers of ableiten pass it through aufraeumen.
            return new Klammer(params);
        }

        /**
         * Walks the elements once and simplifies each child first. Constants are removed from the
         * list and folded into konstanten, additively or, once a factor has been met,
         * multiplicatively, and the result is appended as a single constant at the end. Each
         * remove shifts the list, so i is decremented to revisit the same index.
         */
        @Override
        public FunktionsTyp aufraeumen() {
            //führt die Klammer auf ein Objekt zurück, wenn möglich
            //führt Punktrechnung aus, wenn kein x enthalten ist
            //fasst alle konstanten Summanden zusammen
            //fasst bei Produkten die Zahlen zusammen
            double konstanten = 0;
            // Starts as ADDITION, so the first folded constant is simply added to 0. After the
            // first factor it switches to MULTIPLIKATION and stays there.
            Rechenart konstantenRechenart = Rechenart.ADDITION;

            for(int i = 0; i < parameter.size(); i++)
            {
                FunktionsInstanz fkt = parameter.get(i);
                // Children are simplified first, so a nested bracket that reduces to a constant is
                // folded here too.
                fkt.funktion = fkt.funktion.aufraeumen();

                if(fkt.funktion instanceof Konstante)
                {
                    //a-2 = a+(-2)
                    if(i > 0 && parameter.get(i - 1).rechenart == Rechenart.SUBSTRAKTION)
                    {
                        // In [x -, 2] the 2 becomes -2 and the operator before it becomes +, so
                        // the constant can be summed with others.
                        fkt.funktion = new Konstante(-fkt.funktion.y(0));
                        parameter.get(i - 1).rechenart = Rechenart.ADDITION;
                    }

                    // The last element's own operator is otherwise unused. Taking the one before
                    // it lets the checks below see how the constant is joined: in [x +, 5 *] the 5
                    // gets "+" and is treated as a summand.
                    if(parameter.size() == i + 1 && i != 0)// wenn das letzte Element eine Konstante ist, wird die Rechenart
                        fkt.rechenart = parameter.get(i - 1).rechenart;// vom vorherigen Element übernommen

                    if(fkt.funktion.y(0) == 0)//Konstante 0
                    {
                        if(fkt.rechenart == Rechenart.POTENZ && i + 1 < parameter.size())// 0^x
                            return new Konstante(0);// → 0
                        else if(i > 0 && parameter.get(i - 1).rechenart == Rechenart.POTENZ)// x^0
                            return new Konstante(1);// → 1
                    }
                    else if(fkt.funktion.y(0) == 1) //Konstante 1
                    {
                        if(fkt.rechenart == Rechenart.MULTIPLIKATION && i + 1 < parameter.size())//1*x
                        {
                            // The 1's operator is copied to the element before it, which now
                            // stands directly before the next element.
                            if(i > 0)
                                parameter.get(i - 1).rechenart = fkt.rechenart;
                            parameter.remove(i--);
                            continue;
                        }
                        else if(i > 0 && parameter.get(i - 1).rechenart == Rechenart.DIVISION)// x/1
                        {
                            parameter.remove(i--);
                            continue;
                        }
                        else if(parameter.get(i).rechenart == Rechenart.POTENZ)//1^x
                        {
                            // A 1 at the start of a power returns 1; elsewhere the 1 is only
                            // dropped.
                            if(i == 0)
                                return new Konstante(1);
                            parameter.remove(i--);
                            continue;
                        }
                    }

                    // A summand is folded into konstanten in the current mode and removed, and its
                    // operator passes to the element before it so the chain stays connected. A
                    // constant at the start of the list with SUBSTRAKTION is the minuend and stays
                    // in place.
                    if(fkt.rechenart == Rechenart.ADDITION || (fkt.rechenart == Rechenart.SUBSTRAKTION && i > 0))// +x -x
                    {
                        konstanten = Rechenart.rechnen(konstanten, konstantenRechenart, fkt.funktion.y(0));
                        if(i > 0)
                            parameter.get(i - 1).rechenart = fkt.rechenart;
                        parameter.remove(i--);
                    }
                    else if(fkt.rechenart == Rechenart.MULTIPLIKATION || (i > 0 && fkt.rechenart == Rechenart.DIVISION))
                    {
                        double wert = fkt.funktion.y(0);
                        if(i > 0 && parameter.get(i - 1).rechenart == Rechenart.DIVISION)
                        {
                            // A divisor is folded as its reciprocal: in [x /, 4] the value 0.25 is
                            // folded, and the operator before it takes this constant's operator.
                            wert = 1/wert;
                            parameter.get(i - 1).rechenart = fkt.rechenart;
                        }

                        konstanten = Rechenart.rechnen(konstanten, konstantenRechenart, wert);
                        konstantenRechenart  = Rechenart.MULTIPLIKATION;//×|÷
                        parameter.remove(i--);
                    }
                }
            }

            // A zero product makes the whole bracket 0. A folded sum of 0 appends nothing, so [x
            // +, 0] reduces to x.
            if(konstanten == 0 && konstantenRechenart == Rechenart.MULTIPLIKATION)// (0x)
                return new Konstante(0);
            else if(konstanten != 0 )
            {
                // The folded constant is appended at the end, joined by the mode it was folded
                // with: [2 *, x *, 3] becomes [x *, 6].
                if(parameter.size() != 0)
                    parameter.get(parameter.size() - 1).rechenart = konstantenRechenart;
                parameter.add(new FunktionsInstanz(new Konstante(konstanten), konstantenRechenart));
            }

            // Collapse step: no elements gives 0, one element is returned unwrapped, and two
            // constants joined by ^ are evaluated, so [2 ^, 3] gives 8.
            if(parameter.size() == 0)
                return new Konstante(0);
            else if(parameter.size() == 1)
                return parameter.get(0).funktion;
            else if(parameter.size() == 2
                    && (parameter.get(0).rechenart == Rechenart.POTENZ && parameter.get(0).funktion instanceof Konstante)
                    && (parameter.get(1).funktion instanceof Konstante))
                return new Konstante(Rechenart.rechnen(parameter.get(0).funktion.y(0), Rechenart.POTENZ, parameter.get(1).funktion.y(0)));
            // Otherwise this same object is returned, with its list changed in place.
            return this;
        }

        @Override
        public String print() {
            // Every bracket prints with its own parentheses, so nested levels show as nested
            // pairs. The last element's operator is not printed.
            String ergebnis = "(" + parameter.get(0).funktion.print();
            for(int i = 1; i < parameter.size(); i++)
                ergebnis += Rechenart.toChar(parameter.get(i - 1).rechenart) + parameter.get(i).funktion.print();
            ergebnis += ")";
            return ergebnis;
        }
    }

    /**
     * Node of the expression tree, implemented by X, Konstante, the function wrappers and Klammer.
     */
    private interface FunktionsTyp
    {
        double y(double x);

        /**
         * Returns a new, unsimplified derivative tree, which may share nodes with this one.
         */
        FunktionsTyp ableiten() throws Exception;

        String print();

        /**
         * May change this node in place and returns the node to use instead, possibly a new
         * Konstante or a child, so callers must store the result.
         */
        FunktionsTyp aufraeumen();
    }
}
