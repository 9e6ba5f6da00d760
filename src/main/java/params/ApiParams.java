package params;

/** The flash cards' choice, handed from the unit page to the cards: unit ids and word levels, comma separated. */
public class ApiParams {
    public static String units = "";
    public static String levels = "";
}
