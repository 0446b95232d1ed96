/*
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class.
 */
package in.velsanor.buzzer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "in.velsanor.buzzer.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "in.velsanor.buzzer.permission.MAPS_RECEIVE";
    }
}
