package app.ui;

public class GeoMath {
}
