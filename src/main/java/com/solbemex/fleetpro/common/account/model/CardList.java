/*
 * Wraps a list of cards for JSON and offers two helpers that copy a new card's status onto every
 * listed card that matches it, one by name and one by vehicle id.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.List;

public class CardList implements IGson {
    public List<Card> cards;

    @Override
    public String toString() {
        // The text form is the same JSON that toJson produces.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static CardList fromJson(String jsonStr) {
        CardList obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, CardList.class);
        } catch (Exception e) {
            Log.d(CardList.class.getName(), e.getMessage());
        }

        return obj;

    }

    public static void lockByName(List<Card> cardlist, Card newCard) {
        if (newCard != null) {
            for (Card v : cardlist) {
                // Every card with the same name is updated, not just the first; a null newCard
                // leaves the list untouched.
                if (v.name.equals(newCard.name)) {

                    v.status = newCard.status;
                }
            }
        }
    }

    public static void lockByID(List<Card> cardlist, Card newCard) {
        if (newCard != null) {
            for (Card v : cardlist) {
                // Works like lockByName but matches on vehId, so cards that share a name but not
                // an id stay unchanged.
                if (v.vehId.equals(newCard.vehId)) {

                    v.status = newCard.status;
                }
            }
        }
    }
}
