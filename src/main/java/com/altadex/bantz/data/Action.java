/*
 * Parse record for an action a user can take. Its type comes from the stored "actionType" string,
 * or from a value given to the constructor, which then takes precedence. Text set with setText
 * likewise overrides the stored "name".
 */
package com.altadex.bantz.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Action")
public class Action extends ParseObject {

	/**
	 * Each constant carries the lower-case string stored on the server, and toString returns that
	 * string, so toString and fromString convert back and forth.
	 */
	public enum ActionType {
		AskPaidQuestion("ask_paid_question"),
		KeyboardPhone("keyboard_phone"),
		KeyboardText("keyboard_text"),
		KeyboardNumber("keyboard_number"),
		KeyboardEmail("keyboard_email"),
		ButtonSkip("button_skip"),
		ButtonLib("button_lib"),
		ButtonCamera("button_camera"),
		FromServer("from_server"),
		ButtonSuggestion("suggestion"),
		InAppPayment("in_app_payment"),
		Unknown("unknown");
		private String text;
		ActionType(String str) {
			text = str;
		}
		/**
		 * Matches by a case-insensitive linear scan, so "Button_Camera" gives ButtonCamera. Null
		 * or unmatched input gives Unknown, never null.
		 */
		public static ActionType fromString(String str) {
			if (str != null) {
				for (ActionType b : ActionType.values()) {
					if (str.equalsIgnoreCase(b.text)) {
						return b;
					}
				}
			}
			return Unknown;
		}
		public String toString() {
			return text;
		}
	}

	/**
	 * Null means not yet resolved; getActionType fills it lazily.
	 */
	ActionType actionType = null;
	String text = null;

	public Action() {
	}

	public Action(ActionType type) {
		actionType = type;
	}

	/**
	 * Plain Java field for caller-owned data; it is never put into the Parse object's data.
	 */
	Object tag;

	public void setText(String actText) {
		text = actText;
	}

	public void setTag(Object t) {
		tag = t;
	}

	public Object getTag() {
		return tag;
	}

	public String getName() {
		return text != null ? text : getString("name");
	}

	public String getActionTypeString() {
		return getString("actionType");
	}

	// If the action type was set in the constructor, dont use the server/db to resolve it
	public ActionType getActionType() {
		// Once resolved, the value stays cached, Unknown included, even if the stored "actionType"
		// later changes.
		if (actionType == null) {
			actionType = ActionType.fromString(getActionTypeString());
		}
		return actionType;
	}

	public static ParseQuery<Action> getQuery() {
		return ParseQuery.getQuery(Action.class);
	}
}
