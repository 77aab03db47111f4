/*
 * Holds one contact's fields and converts them to and from MECARD text. Decode splits a card into
 * alternating keys and values and copies the known keys into the fields. Encode writes the fields
 * back in a fixed order, stopping once the text passes a length cap, and Escape stops a ';' inside
 * a value from ending its field.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

public class MECard {

	final public static int MECARD_MAX_CHAR_LIMIT = 512;
	
	/**
	 * Length cap used by the latest Encode call.
	 */
	int max = 0;
	
	String firstName = "";
	String lastName = "";
	String email = "";
	String org = "";
	String phone = "";
	String title = "";
	String url = "";
	String note = "";

	public void SetFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void SetLastName(String lastName) {
		this.lastName = lastName;
	}

	public void SetOrg(String org) {
		this.org = org;
	}

	public void SetTitle(String title) {
		this.title = title;
	}

	public void SetEmail(String email) {
		this.email = email;
	}

	public void SetPhone(String phone) {
		this.phone = phone;
	}

	public void SetURL(String url) {
		this.url = url;
	}

	public void SetNote(String note) {
		this.note = note;
	}

	public String GetFirstName() {
		return firstName;
	}

	public String GetLastName() {
		return lastName;
	}

	public String GetOrg() {
		return org;
	}

	public String GetTitle() {
		return title;
	}

	public String GetEmail() {
		return email;
	}

	public String GetPhone() {
		return phone;
	}

	public String GetURL() {
		return url;
	}

	public String GetNote() {
		return note;
	}

	/**
	 * Returns false only when the text does not start with "MECARD" or the N value lacks exactly
	 * two comma fields. Unknown keys are ignored.
	 */
	public boolean Decode(String text) {
		boolean ok = false;

		// Split at each ';' not escaped as "\;" and at the ':' that ends "MECARD" or a key, so keys
		// and values alternate and a value may hold ':' (a URL) or an escaped ';'.
		String[] array = text.split("(?<!\\\\);|(?<=^MECARD):|(?<=(?:^MECARD:|(?<!\\\\);)[A-Z]{1,10}):");
		// Example: "MECARD:N:Doe,Jo;TEL:123;;" splits into MECARD, N, Doe,Jo, TEL, 123. Split
		// drops trailing empty strings, so the closing ";;" adds nothing.
		for (int i = 0; i < array.length; i++)
			array[i] = array[i].replace("\\;", ";");
		if (array.length > 0) {
			if (!array[0].equals("MECARD")) {
				LogUtil.e("MECard", "Invalid format, MECARD missing");
				return ok;
			}
			int num = array.length;

			// Odd indexes hold keys and the next index holds their values. A key left without a
			// value at the end is skipped.
			for (int idx = 1; idx < num - 1; idx += 2) {
				if (idx + 1 >= array.length)
					break;

				if (array[idx].equals("N")) {
					String[] name = array[idx + 1].split(",", -1);

					// "Doe,Jo" gives a last name of Doe and a first name of Jo, while "Doe" alone
					// is rejected.
					if (name.length != 2) {
						LogUtil.e("MECard", "Invalid name, requires two fields");
						return ok;
					}
					lastName = name[0];
					firstName = name[1];
				} else if (array[idx].equals("ORG"))
					org = array[idx + 1];
				else if (array[idx].equals("TEL"))
					phone = array[idx + 1];
				else if (array[idx].equals("EMAIL"))
					email = array[idx + 1];
				else if (array[idx].equals("TITLE"))
					title = array[idx + 1];
				else if (array[idx].equals("URL"))
					url = array[idx + 1];
				else if (array[idx].equals("NOTE"))
					note = array[idx + 1];
			}
		}

		return true;
	}

	public String Encode(int maxLength) {
		String str;

		max = 512;
		if (maxLength > 0)
			max = maxLength;

		str = "MECARD:N:";
		str += Escape(lastName);
		str += ",";
		str += Escape(firstName);
		str += ";EMAIL:";
		str += Escape(email);

		if (str.length() > max)
			str += ";;";
		else {

			str += ";ORG:";
			str += Escape(org);
			if (str.length() > max)
				str += ";;";
			else {
				str += ";TEL:";
				str += Escape(phone);
				if (str.length() > max)
					str += ";;";
				else {
					str += ";TITLE:";
					str += Escape(title);
					if (str.length() > max)
						str += ";;";
					else {
						str += ";URL:";
						str += Escape(url);
						if (str.length() > max)
							str += ";;";
						else {
							str += ";NOTE:";
							str += Escape(note);
							if (str.length() > max)
								str += ";;";
							else
								str += ";;";
						}
					}
				}
			}
		}


		return str;
	}

	/** A value as the card holds it: each ';' escaped as "\;", so that it stays one field. */
	private static String Escape(String value) {
		return value.replace(";", "\\;");
	}
}
