package auth.model;

/** One word of a unit's word list. */
public class WordItem2 {
}
