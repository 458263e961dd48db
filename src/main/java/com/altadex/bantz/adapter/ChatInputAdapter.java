/*
 * Shows a row of chat input controls built from a list of Action entries, each rendered by its
 * ActionType as a text field, a button or an in-app purchase item. addItems and removeItems swap
 * the whole list, and when the first entry is AskPaidQuestion, enableSuggested appends suggestion
 * buttons after it or strips them again. Text typed into any field is kept in the shared inputText
 * field, so rebinding restores it, and getInputText hands it out and clears it. User actions reach
 * the caller through InputAdapterListener.
 */
package com.altadex.bantz.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altadex.bantz.R;
import com.altadex.bantz.data.Action;
import com.altadex.bantz.data.Payment;

import java.util.ArrayList;
import java.util.List;

public class ChatInputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Texts turned into ButtonSuggestion entries; when null or empty, suggestions can never be
     * enabled.
     */
    String[] suggestedQuestions;
    /**
     * Tracks whether suggestion buttons currently follow the AskPaidQuestion entry;
     * enableSuggested compares against it to skip repeated requests.
     */
    boolean enableSuggested = false;
    List<Action> list;
    /**
     * Put in place by removeItems, so later calls see an empty list instead of the previous one.
     */
    List<Action> emptyList = new ArrayList<>();
    InputAdapterListener listener;
    /**
     * Shared by all EditTextHolders: every edit writes here, and every bind writes it back into
     * the field.
     */
    String inputText = "";

    public ChatInputAdapter(InputAdapterListener listener) {
        super();
        this.listener = listener;
        setHasStableIds(false);
    }

    public void setSuggestedQuestions(String[] suggested) {
        this.suggestedQuestions = suggested;
    }

    /**
     * Returns the buffered text and resets it to "", then rebinds the first AskPaidQuestion row so
     * its field shows the now empty text. Needs a non-null list.
     */
    public String getInputText() {
        String tmp = inputText;
        inputText = "";

        for (int i = 0; i < list.size(); i++) {
            Action action = list.get(i);
            if (action.getActionType() == Action.ActionType.AskPaidQuestion) {
                notifyItemChanged(i);
                break;
            }
        }

        return tmp;
    }

    /**
     * Appends one ButtonSuggestion per text without notifying; the caller reports the inserted
     * range. Example: a list of 1 with 3 suggestions grows to 4.
     */
    public void addSuggested() {
        if (this.suggestedQuestions != null && suggestedQuestions.length > 0) {
            for (int i = 0; i < suggestedQuestions.length; i++) {
                Action action = new Action(Action.ActionType.ButtonSuggestion);
                action.setText(suggestedQuestions[i]);
                list.add(action);
            }
        }
    }

    /**
     * Drops every entry after index 0, which relies on suggestion buttons being the only entries
     * after the first.
     */
    private void removeSuggested() {
        while (list.size() > 1) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * Acts only when the first entry is AskPaidQuestion and the requested state differs; with no
     * suggestions, any request becomes a disable. It reads list.get(0), so the list must not be
     * empty. Example: with a list of 1 and 2 suggestions, enabling adds 2 and reports an insert at
     * 1 of count 2, and disabling from 3 reports a removal at 1 of count 2.
     */
    public void enableSuggested(boolean enable) {
        if (suggestedQuestions == null || suggestedQuestions.length == 0)
            enable = false;

        if (list.get(0).getActionType() != Action.ActionType.AskPaidQuestion ||
                enable == enableSuggested)
            return;

        enableSuggested = enable;

        if (enableSuggested) {
            listener.onHideKeyboard();

            if (list.size() <= 1) {
                int oldSize = list.size();
                addSuggested();
                notifyItemRangeInserted(oldSize, list.size() - oldSize);
            }
        } else {
            if (list.size() >= 2) {
                int oldSize = list.size();
                removeSuggested();
                // After removal list.size() equals the first removed position, so the removed
                // range starts there.
                notifyItemRangeRemoved(list.size(), oldSize - list.size());
            }
        }
    }

    /**
     * Reports every row removed and switches to the empty list; returns false only when the
     * current list is already empty, and true when it was null or had entries.
     */
    public boolean removeItems() {
        if (list != null) {
            if (list.size() == 0)
                return false;

            notifyItemRangeRemoved(0, list.size());
        }
        list = emptyList;
        return true;
    }

    /**
     * Replaces the list by reference, reporting the old rows removed and the new ones inserted
     * from 0; a null or empty list on either side skips that notification.
     */
    public void addItems(List<Action> aList) {
        if (list != null && list.size() > 0)
            notifyItemRangeRemoved(0, list.size());

        list = aList;

        if (list != null && list.size() > 0)
            notifyItemRangeInserted(0, list.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is the ActionType ordinal from getItemViewType; the four keyboard types and
        // AskPaidQuestion share the edit text layout, and all button types share the button
        // layout.
        Action.ActionType actionType = Action.ActionType.values()[viewType];
        RecyclerView.ViewHolder holder = null;

        switch (actionType) {
            case KeyboardPhone:
            case KeyboardText:
            case KeyboardNumber:
            case KeyboardEmail:
                holder = new EditTextHolder(inflater.inflate(R.layout.layout_item_edittext, parent, false));
                break;
            case ButtonSkip:
                holder = new ButtonHolder(inflater.inflate(R.layout.layout_item_button, parent, false));
                break;
            case ButtonLib:
                holder = new ButtonHolder(inflater.inflate(R.layout.layout_item_button, parent, false));
                break;
            case ButtonCamera:
                holder = new ButtonHolder(inflater.inflate(R.layout.layout_item_button, parent, false));
                break;

            case ButtonSuggestion:
                holder = new ButtonHolder(inflater.inflate(R.layout.layout_item_button, parent, false));
                break;
            case InAppPayment:
                holder = new InAppItemHolder(inflater.inflate(R.layout.item_payment, parent, false));
                break;
            case AskPaidQuestion:
                holder = new EditTextHolder(inflater.inflate(R.layout.layout_item_edittext, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches by holder class; an InAppPayment entry must carry a Payment as its tag, or
        // the cast throws.
        if (holder instanceof InAppItemHolder)
            ((InAppItemHolder) holder).updateViews(list.get(position).getActionType(), position, (Payment) list.get(position).getTag());
        else if (holder instanceof ButtonHolder)
            ((ButtonHolder) holder).updateViews(list.get(position).getActionType(), position, list.get(position).getName());
        else if (holder instanceof EditTextHolder)
            ((EditTextHolder) holder).updateViews(list.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getActionType().ordinal();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are not stable here (setHasStableIds(false)), so RecyclerView does not use this
        // constant to match rows.
        return 0;
    }

    /**
     * A text field with send and suggestion buttons. Send passes the field's text and the action
     * type stored in btSend's tag to listener.onText, and clears the field only when that returns
     * true. The suggestion button toggles suggestions, while tapping or focusing the field turns
     * them off.
     */
    public class EditTextHolder extends RecyclerView.ViewHolder {

        EditText edMessage;
        View btSend;
        View btSuggested;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btSend) {

                    // The type comes from the tag set in updateViews, which lets one holder serve
                    // every keyboard type and AskPaidQuestion.
                    Action.ActionType actionType = (Action.ActionType) v.getTag();

                    if (listener.onText(actionType, edMessage.getText().toString()))
                        edMessage.setText("");
                } else if (v == btSuggested) {

                    enableSuggested(!enableSuggested);

                }
            }
        };

        public EditTextHolder(View itemView) {
            super(itemView);
            edMessage = (EditText) itemView.findViewById(R.id.edMesage);
            edMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit overwrites the shared buffer, including the setText("") after a
                    // successful send.
                    inputText = s.toString();
                }
            });
            btSend = itemView.findViewById(R.id.btSend);
            btSend.setOnClickListener(onClickListener);
            btSuggested = itemView.findViewById(R.id.btSuggested);
            btSuggested.setOnClickListener(onClickListener);

            edMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableSuggested(false);
                }
            });

            edMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        enableSuggested(false);
                    }
                }
            });
        }

        /**
         * Restores the buffered text, shows the suggestion button only for AskPaidQuestion, and
         * sets the keyboard by action type. AskPaidQuestion matches no case, so it keeps the input
         * type the view already had.
         */
        public void updateViews(Action action) {
            final Action.ActionType actionType = action.getActionType();
            final boolean isSuggestable = action.getActionType() == Action.ActionType.AskPaidQuestion;
            edMessage.setText(inputText);
            btSuggested.setEnabled(isSuggestable);
            btSuggested.setVisibility(isSuggestable ? View.VISIBLE : View.GONE);
            btSend.setTag(actionType);

            switch (actionType) {
                case KeyboardEmail:
                    edMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;

                case KeyboardNumber:
                    edMessage.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;

                case KeyboardPhone:
                    edMessage.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;

                case KeyboardText:
                    edMessage.setInputType(InputType.TYPE_CLASS_TEXT);
                    edMessage.setText(inputText);
                    break;


            }

        }

    }


    /**
     * Caches position and suggestion text at bind time for the click. A suggestion click reports
     * them and collapses the suggestions, while other button types report only their type.
     */
    public class ButtonHolder extends RecyclerView.ViewHolder {

        Button button;
        String suggestion;
        int position;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Action.ActionType actionType = (Action.ActionType) button.getTag();

                if (actionType == Action.ActionType.ButtonSuggestion) {
                    listener.onSuggestion(position, suggestion);
                    enableSuggested(false);
                } else
                    listener.onButtonClick(actionType);
            }
        };

        public ButtonHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.button);
            button.setOnClickListener(onClickListener);
        }

        public void updateViews(Action.ActionType actionType, int position, String string) {
            if (actionType == Action.ActionType.ButtonSuggestion)
                suggestion = string;
            this.position = position;
            button.setTag(actionType);
            button.setText(string);
        }
    }


    /**
     * The whole row is clickable; the Payment stored as the item view's tag is reported together
     * with the bound position.
     */
    public class InAppItemHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvPrice;
        int position;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Payment obj = (Payment) itemView.getTag();
                listener.onPurchase(position, obj);
            }
        };

        public InAppItemHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvSubtitle = (TextView) itemView.findViewById(R.id.tvSubTitle);
            tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            itemView.setOnClickListener(onClickListener);
        }

        public void updateViews(Action.ActionType actionType, int position, Payment obj) {
            this.position = position;
            itemView.setTag(obj);
            tvTitle.setText(obj.getTitle());
            tvSubtitle.setText(obj.getSubTitle());
            // Example: price 4.5 with currency "USD" shows "4.50 USD"; String.format uses the
            // default locale, so the decimal separator can differ.
            tvPrice.setText(String.format("%.2f %s", obj.getPrice(), obj.getCurrency()));

            if (obj.getHighlighted())
                itemView.setBackgroundResource(R.drawable.inapp_highlight);
            else
                itemView.setBackgroundResource(R.drawable.inapp_background);
        }
    }

    /**
     * onText's return value decides whether the text field is cleared after sending.
     */
    public interface InputAdapterListener {
        boolean onText(Action.ActionType type, String string);

        void onSuggestion(int position, String string);

        void onButtonClick(Action.ActionType type);

        void onPurchase(int position, Payment obj);

        void onHideKeyboard();
    }


}
