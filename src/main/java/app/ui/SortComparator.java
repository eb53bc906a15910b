package app.ui;

public class SortComparator {
}
