/*
 * Checks Funktion, which parses a formula string, evaluates it with getValue, prints its tree with
 * print and builds a derivative with ableiten. The helpers build a fresh Funktion for every call,
 * so no test depends on state left behind by another. Expected failures are checked through the
 * messages of the exceptions thrown by the constructor and by ableiten.
 */
package de.bellemex.facharbeit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * prüft die Regeln von Funktion über getValue, print und ableiten
 */
class FunktionTest {

    /**
     * Absolute tolerance for every numeric comparison against a value computed directly with Math.
     */
    private static final double GENAU = 1e-12;

    /**
     * Constant formulas such as e*pi ignore x, so those tests pass 0.
     */
    private static double wert(String funktion, double x) throws Exception {
        return new Funktion(funktion).getValue(x);
    }

    /**
     * Parses, derives once and evaluates only the derivative at x.
     */
    private static double ableitung(String funktion, double x) throws Exception {
        return new Funktion(funktion).ableiten().getValue(x);
    }

    @Test
    void funktionenUndKonstanten() throws Exception {
        assertEquals(Math.sin(2), wert("sin(x)", 2), GENAU);
        assertEquals(Math.cos(2), wert("cos(x)", 2), GENAU);
        assertEquals(Math.tan(2), wert("tan(x)", 2), GENAU);
        assertEquals(1 / Math.cos(2), wert("sec(x)", 2), GENAU);
        assertEquals(Math.log(2), wert("ln(x)", 2), GENAU);
        assertEquals(3, wert("abs(x)", -3), GENAU);
        assertEquals(-1, wert("sgn(x)", -3), GENAU);
        assertEquals(Math.E * Math.PI, wert("e*pi", 0), GENAU);
        assertEquals(Math.pow(Math.E, 2), wert("e^x", 2), GENAU);
        assertEquals("(cos(x)-x)", new Funktion("cos(x)-x").print());
    }

    @Test
    void ableitungsregeln() throws Exception {
        assertEquals(Math.cos(2), ableitung("sin(x)", 2), GENAU);
        assertEquals(-Math.sin(2), ableitung("cos(x)", 2), GENAU);
        assertEquals(1 / Math.pow(Math.cos(2), 2), ableitung("tan(x)", 2), GENAU);
        assertEquals(Math.tan(2) / Math.cos(2), ableitung("sec(x)", 2), GENAU);
        assertEquals(0.5, ableitung("ln(x)", 2), GENAU);
        assertEquals(0, ableitung("sgn(x)", 2), GENAU);
        assertEquals(-1, ableitung("abs(x)", -2), GENAU);
        // Kettenregel, Potenz mit konstantem und mit variablem Exponenten, Produkt
        assertEquals(3 * Math.cos(6), ableitung("sin(3x)", 2), GENAU);
        assertEquals(12, ableitung("x^3", 2), GENAU);
        // With a variable exponent the derivative is x^x(ln x + 1), which at 2 is 4(ln 2 + 1).
        assertEquals(4 * (Math.log(2) + 1), ableitung("x^x", 2), GENAU);
        assertEquals(Math.sin(2) + 2 * Math.cos(2), ableitung("x*sin(x)", 2), GENAU);
    }

    @Test
    void impliziteMultiplikationUndDezimalkomma() throws Exception {
        // A number or closing bracket directly before x or an opening bracket multiplies, a comma
        // is a decimal point and a colon divides, e.g. 1,5x at 3 gives 1.5*3 = 4.5.
        assertEquals(6, wert("2x", 3), GENAU);
        assertEquals(20, wert("5(x+1)", 3), GENAU);
        assertEquals(8, wert("(x+1)(x-1)", 3), GENAU);
        assertEquals(4.5, wert("1,5x", 3), GENAU);
        assertEquals(1.5, wert("x:2", 3), GENAU);
        assertEquals(2 * Math.PI * 3, wert("2pi x", 3), GENAU);
    }

    @Test
    void punktVorStrich() throws Exception {
        assertEquals(14, wert("2+3*4", 0), GENAU);
        assertEquals(18, wert("2*3^2", 0), GENAU);

        Funktion klammerFaktor = new Funktion("5(2x+5)-1");
        assertEquals(44, klammerFaktor.getValue(2), GENAU);
        // print shows the tree rather than the input: subtraction appears as addition of -1.0 and
        // the constant factor follows the other operand; 5(2*2+5)-1 = 44.
        assertEquals("((((x*2.0)+5.0)*5.0)+-1.0)", klammerFaktor.print());

        Funktion sinus = new Funktion("sin(x)*2-1");
        assertEquals(2 * Math.sin(2) - 1, sinus.getValue(2), GENAU);
        assertEquals("((sin(x)*2.0)+-1.0)", sinus.print());

        // (x/(x+1))' = 1/(x+1)^2
        assertEquals(1.0 / 9, ableitung("x/(x+1)-0.5", 2), GENAU);
    }

    @Test
    void exponentNullUndMinusNachRechenzeichen() throws Exception {
        // A minus straight after ^ or * negates the next operand: 2^-(x+1) at 2 is 2^-3 = 0.125,
        // and 2--1 is 2-(-1) = 3.
        assertEquals(1, wert("x^0", 2), GENAU);
        assertEquals(0.5, wert("2^-1", 0), GENAU);
        assertEquals(0.125, wert("2^-(x+1)", 2), GENAU);
        assertEquals(-6, wert("2*-x", 3), GENAU);
        assertEquals(3, wert("2--1", 0), GENAU);
    }

    @Test
    void typographischesMinus() throws Exception {
        // The typographic minus must give the same values as the ASCII hyphen, at top level and
        // inside a function argument.
        assertEquals(wert("-x+3", 2), wert("−x+3", 2), GENAU);
        assertEquals(wert("sin(-x)", 2), wert("sin(−x)", 2), GENAU);
        assertEquals(1, wert("−x+3", 2), GENAU);
    }

    @Test
    void ableitenLaesstQuotientenUnveraendert() throws Exception {
        // ableiten must build a new tree and leave the receiver's printed form and value
        // unchanged.
        Funktion quotient = new Funktion("2/(3x)");
        String vorher = quotient.print();
        double wertVorher = quotient.getValue(2);

        Funktion ableitung = quotient.ableiten();

        assertEquals(vorher, quotient.print());
        assertEquals(wertVorher, quotient.getValue(2), GENAU);
        // (2/(3x))' = -2/(3x^2)
        assertEquals(-2.0 / 12, ableitung.getValue(2), GENAU);
    }

    @Test
    void dreiFaktorenOhneKlammernWerdenNichtAbgeleitet() throws Exception {
        // Unbracketed, the chain x*x*x is rejected by ableiten; bracketed, the same product
        // derives to 3x^2, which is 12 at 2.
        Exception fehler = assertThrows(Exception.class, () -> new Funktion("x*x*x+1").ableiten());
        assertTrue(fehler.getMessage().startsWith("kann die Funktion nicht automatisch ableiten"));
        assertEquals(12, ableitung("(x*x*x)+1", 2), GENAU);
    }

    @Test
    void ungueltigeEingaben() {
        // Unbalanced brackets in either direction and unknown names, a variable other than x
        // included, already fail in the constructor.
        assertEquals("falsche Klammerung", assertThrows(Exception.class, () -> new Funktion("(x-1")).getMessage());
        assertEquals("falsche Klammerung", assertThrows(Exception.class, () -> new Funktion("x-1)")).getMessage());
        assertEquals("ungültiger Funktionstyp: foo", assertThrows(Exception.class, () -> new Funktion("foo(x)")).getMessage());
        assertEquals("ungültiger Funktionstyp: y", assertThrows(Exception.class, () -> new Funktion("2+y")).getMessage());
    }
}
