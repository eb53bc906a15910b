package app.ui;

public class ValuePair {
}
