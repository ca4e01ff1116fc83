package com.pelravia.torrentsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows one text on a card: the welcome text or a search error.
 */
public class CardFragment extends Fragment {

    private String cardText;

    public CardFragment() {
        // Required empty public constructor
    }

    /**
     * Called before the view exists; the text is shown when it is created.
     */
    public void setCardText(String text) {
        cardText = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        ((TextView) view.findViewById(R.id.textViewCard)).setText(cardText);
        return view;
    }
}
