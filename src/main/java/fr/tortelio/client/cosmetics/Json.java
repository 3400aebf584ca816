package fr.tortelio.client.cosmetics;

import com.google.gson.Gson;

/** Lecture JSON par Gson (fourni par le jeu) : objet → Map, tableau → List, nombre → Double, texte, booléen ou null. */
final class Json {

    private Json() {}

    private static final Gson GSON = new Gson();

    /** Lève une exception si le texte n'est pas du JSON valide. */
    static Object parse(String text) {
        return GSON.fromJson(text, Object.class);
    }
}
