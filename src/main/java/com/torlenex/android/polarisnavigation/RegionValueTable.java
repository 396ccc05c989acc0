/*
 * Maps fixed region name strings to integer values and answers lookups by exact name. The
 * constructor fills a HashMap with literal pairs for each new instance, and getRegionValue reads
 * from it, turning a missing name into 0. Nothing in this class changes the map after
 * construction, so every instance holds the same entries. Broad regions and their subdivisions sit
 * side by side as independent keys, each with its own literal rather than a computed total.
 */
package com.torlenex.android.polarisnavigation;

import java.util.HashMap;

public class RegionValueTable {

    /**
     * Package-private and not final, so code in the same package can read or replace entries
     * directly; such access sees null for a missing name instead of the 0 that getRegionValue
     * gives.
     */
    HashMap<String, Integer> regionValues;

	/**
	 * Every new instance rebuilds the whole map with 291 puts, so keeping one instance is cheaper
	 * than constructing one per lookup.
	 */
	public RegionValueTable() {

        // Default capacity is used, so the map resizes several times while filling; insertion
        // order is not kept, so the grouping below only aids reading.
        regionValues = new HashMap<String, Integer>();

        // Keys are compared with String.equals, so case, spacing and punctuation must match
        // exactly: "alabama" or "Alabama " returns 0 from getRegionValue.
        regionValues.put("Alabama", 36);
        // "Alaska" and its two halves are separate keys with their own literals: 415 for the whole
        // against 18 and 75 for the parts, which add to 93.
        regionValues.put("Alaska", 415);
        regionValues.put("Alaska - North", 18);
        regionValues.put("Alaska - South", 75);
        regionValues.put("Arizona", 104);
        regionValues.put("Arkansas", 38);
        regionValues.put("California", 537);
        regionValues.put("Colorado", 139);
        regionValues.put("Connecticut", 24);
        regionValues.put("Delaware", 10);
        regionValues.put("District of Columbia", 10);
        regionValues.put("Florida", 195);
        // This "Georgia" sits among the state names; "Georgia - Country" and "Georgia_Asia"
        // further down are distinct strings with values 39 and 23, and a lookup finds only the one
        // spelled exactly.
        regionValues.put("Georgia", 124);
        regionValues.put("Hawaii", 71);
        regionValues.put("Idaho", 52);
        regionValues.put("Illinois", 137);
        regionValues.put("Indiana", 59);
        regionValues.put("Iowa", 68);
        regionValues.put("Kansas", 52);
        regionValues.put("Kentucky", 76);
        regionValues.put("Louisiana", 76);
        regionValues.put("Maine", 43);
        regionValues.put("Maryland", 106);
        regionValues.put("Massachusetts", 154);
        regionValues.put("Michigan", 116);
        regionValues.put("Minnesota", 127);
        regionValues.put("Mississippi", 48);
        regionValues.put("Missouri", 86);
        regionValues.put("Montana", 62);
        regionValues.put("Nebraska", 45);
        regionValues.put("Nevada", 44);
        regionValues.put("New Hampshire", 28);
        regionValues.put("New Jersey", 65);
        regionValues.put("New Mexico", 69);
        regionValues.put("New York", 168);
        regionValues.put("North Carolina", 155);
        regionValues.put("North Dakota", 61);
        regionValues.put("Ohio", 107);
        regionValues.put("Oklahoma", 80);
        regionValues.put("Oregon", 116);
        regionValues.put("Pennsylvania", 123);
        regionValues.put("Rhode Island", 9);
        regionValues.put("South Carolina", 78);
        regionValues.put("South Dakota", 28);
        regionValues.put("Tennessee", 70);
        regionValues.put("Texas", 348);
        regionValues.put("US Pacific Islands", 92);
        regionValues.put("Utah", 51);
        regionValues.put("Vermont", 16);
        regionValues.put("Virginia", 174);
        regionValues.put("Washington", 118);
        regionValues.put("West Virginia", 28);
        regionValues.put("Wisconsin", 135);
        regionValues.put("Wyoming", 36);
        // A repeated key in these puts would silently replace the earlier value, because
        // HashMap.put overwrites; check for an existing name before adding a line.
        regionValues.put("Albania", 24);
        regionValues.put("Andorra", 1);
        regionValues.put("Austria", 406);
        regionValues.put("Azores", 14);
        regionValues.put("Belarus", 195);
        regionValues.put("Belgium", 286);
        regionValues.put("Bosnia-Herzegovina", 67);
        regionValues.put("Bulgaria", 87);
        regionValues.put("Croatia", 105);
        regionValues.put("Cyprus", 12);
        regionValues.put("Czech Republic", 476);
        regionValues.put("Denmark", 233);
        // The key is "Engand" as written, alongside "Great Britain", "Scotland" and "Wales";
        // callers must pass this exact spelling to get 640.
        regionValues.put("Engand", 640);
        regionValues.put("Estonia", 76);
        regionValues.put("Faroe Islands", 3);
        regionValues.put("Finland", 505);
        // "France" holds 2629 while "France - North" and "France - South" hold 1239 and 1425,
        // which sum to 2664; the combined key is its own literal, not a total of the halves.
        regionValues.put("France", 2629);
        regionValues.put("France - North", 1239);
        regionValues.put("France - South", 1425);
        regionValues.put("Georgia - Country", 39);
        // Likewise "Germany" is 2264 while its halves, 1276 and 1079, add to 2355; changing a half
        // does not update the whole.
        regionValues.put("Germany", 2264);
        regionValues.put("Germany - North", 1276);
        regionValues.put("Germany - South", 1079);
        regionValues.put("Great Britain", 431);
        regionValues.put("Greece", 148);
        regionValues.put("Hungary", 134);
        regionValues.put("Iceland", 56);
        // "Ireland" (56) and "Ireland and Northern Ireland" (127) are independent keys; neither
        // lookup falls back to the other.
        regionValues.put("Ireland", 56);
        regionValues.put("Ireland and Northern Ireland", 127);
        regionValues.put("Isle of Man", 2);
        regionValues.put("Italy", 1089);
        regionValues.put("Kosovo", 13);
        regionValues.put("Latvia", 57);
        regionValues.put("Liechtenstein", 2);
        regionValues.put("Lithuania", 108);
        regionValues.put("Luxembourg", 17);
        regionValues.put("Macedonia", 16);
        regionValues.put("Malta",  3);
        regionValues.put("Moldova", 33);
        regionValues.put("Monaco", 1);
        regionValues.put("Montenegro", 17);
        regionValues.put("Netherlands", 736);
        regionValues.put("Norway", 1055);
        regionValues.put("Poland", 922);
        regionValues.put("Portugal", 181);
        regionValues.put("Romania", 192);
        // "Russia" is a single key with value 1025; the federal district keys at the end are
        // separate, and their literals add to 4273.
        regionValues.put("Russia", 1025);
        regionValues.put("Scotland", 146);
        regionValues.put("Serbia", 69);
        regionValues.put("Slovakia", 146);
        regionValues.put("Slovenia", 189);
        regionValues.put("Spain", 619);
        regionValues.put("Sweden", 502);
        regionValues.put("Switzerland", 216);
        regionValues.put("Turkey", 266);
        regionValues.put("Ukraine", 523);
        regionValues.put("Wales", 53);
        regionValues.put("Alberta", 145);
        regionValues.put("British Columbia", 401);
        regionValues.put("Manitoba", 179);
        regionValues.put("New Brunswick", 51);
        // "Newfoundland-Labrador" uses a hyphen without spaces, unlike "France - North"; the
        // separator must match exactly for a lookup to hit.
        regionValues.put("Newfoundland-Labrador", 300);
        regionValues.put("Northwest Territories", 441);
        regionValues.put("Nova Scotia", 72);
        regionValues.put("Nunavut", 1227);
        regionValues.put("Ontario", 573);
        regionValues.put("Prince Edward Island", 8);
        regionValues.put("Quebec", 485);
        regionValues.put("Saskatchewan", 108);
        regionValues.put("Yukon", 131);
        // "Australia-Oceania" and "Australia" are two different keys, 468 and 663; a caller
        // holding either string gets only its own value.
        regionValues.put("Australia-Oceania", 468);
        regionValues.put("Australia", 663);
        regionValues.put("Fiji", 320);
        regionValues.put("New Caledonia", 24);
        regionValues.put("New Zealand", 222);
        regionValues.put("Papua New Guinea", 53);
        regionValues.put("Afghanistan", 59);
        regionValues.put("Armenia", 22);
        regionValues.put("Azerbaijan", 28);
        regionValues.put("Bahrain", 3);
        regionValues.put("Bangladesh", 275);
        regionValues.put("Bhutan", 6);
        regionValues.put("Cambodia", 30);
        regionValues.put("China", 1072);
        regionValues.put("Georgia_Asia", 23);
        regionValues.put("Persian Gulf States", 35);
        regionValues.put("India", 756);
        regionValues.put("Indonesia", 1123);
        regionValues.put("Iran", 185);
        regionValues.put("Iraq", 58);
        regionValues.put("Israel", 58);
        regionValues.put("Japan", 1154);
        regionValues.put("Jordan", 22);
        regionValues.put("Kazakhstan", 283);
        regionValues.put("Kuwait", 11);
        regionValues.put("Kyrgyzstan", 36);
        regionValues.put("Laos", 40);
        regionValues.put("Lebanon", 13);
        regionValues.put("Malaysia Singapore Brunei", 99);
        regionValues.put("Maldives", 5);
        regionValues.put("Mongolia", 115);
        regionValues.put("Myanmar", 91);
        // "Myanmar" (91) and "Myanmar Burma" (24) are distinct keys with unrelated values.
        regionValues.put("Myanmar Burma", 24);
        regionValues.put("Nepal", 218);
        regionValues.put("North Korea", 34);
        regionValues.put("Oman", 18);
        regionValues.put("Pakistan", 92);
        regionValues.put("Philippines", 298);
        regionValues.put("Qatar", 5);
        regionValues.put("Saudi Arabia", 53);
        regionValues.put("Singapore", 5);
        regionValues.put("South Korea", 119);
        regionValues.put("Sri Lanka", 79);
        regionValues.put("Syria", 32);
        regionValues.put("Taiwan", 58);
        regionValues.put("Tajikistan", 27);
        regionValues.put("Thailand", 177);
        regionValues.put("Turkmenistan", 40);
        regionValues.put("United Arab Emirates", 25);
        regionValues.put("Uzbekistan", 72);
        regionValues.put("Vietnam", 88);
        regionValues.put("Yemen", 142);
        regionValues.put("Argentina", 324);
        regionValues.put("Bolivia", 101);
        regionValues.put("Brazil", 1055);
        regionValues.put("Chile", 486);
        // "Colombia" (169) and "Columbia" (100) are both present, so the value returned depends on
        // which spelling the caller passes.
        regionValues.put("Colombia", 169);
        regionValues.put("Columbia", 100);
        regionValues.put("Ecuador", 78);
        // "French Guiana" (11) and "French Guyana" (10) likewise differ by one letter and by
        // value.
        regionValues.put("French Guiana", 11);
        regionValues.put("French Guyana", 10);
        regionValues.put("Guyana", 6);
        regionValues.put("Paraguay", 78);
        regionValues.put("Peru", 149);
        regionValues.put("Suriname", 15);
        regionValues.put("Uruguay", 26);
        regionValues.put("Venezuela", 77);
        regionValues.put("Africa", 558);
        regionValues.put("Algeria", 147);
        regionValues.put("Angola", 75);
        regionValues.put("Benin", 33);
        regionValues.put("Botswana", 58);
        regionValues.put("Burkina Faso", 50);
        regionValues.put("Burundi", 16);
        regionValues.put("Cameroon", 147);
        regionValues.put("Canary Islands", 32);
        regionValues.put("Cape Verde", 8);
        regionValues.put("Central African Republic", 48);
        regionValues.put("Chad", 79);
        regionValues.put("Comores", 4);
        // Four keys share the Congo name in different forms: "Congo" 4, "Congo - Brazzaville" 34,
        // "Congo Democratic Repubic" 231 and "DR Congo" 46; each must be matched exactly, spelling
        // included.
        regionValues.put("Congo", 4);
        regionValues.put("Congo - Brazzaville", 34);
        regionValues.put("Congo Democratic Repubic", 231);
        regionValues.put("Cote d Ivoire", 9);
        regionValues.put("Djibouti", 3);
        regionValues.put("DR Congo", 46);
        regionValues.put("Egypt", 104);
        regionValues.put("Equatorial Guinea", 8);
        regionValues.put("Eritrea", 13);
        regionValues.put("Ethiopia", 79);
        regionValues.put("Gabon", 19);
        regionValues.put("Gambia", 2);
        regionValues.put("Ghana", 44);
        regionValues.put("Guinea", 83);
        regionValues.put("Guinea Bissau", 8);
        regionValues.put("Ivory Coast", 40);
        regionValues.put("Kenya", 116);
        regionValues.put("Lesotho", 81);
        regionValues.put("Liberia", 39);
        regionValues.put("Libya", 63);
        regionValues.put("Madagascar", 86);
        regionValues.put("Malawi", 82);
        regionValues.put("Mali", 128);
        regionValues.put("Mauritania", 41);
        regionValues.put("Mauritius", 23);
        regionValues.put("Morocco", 152);
        regionValues.put("Mozambique", 173);
        regionValues.put("Namibia", 60);
        regionValues.put("Niger", 67);
        regionValues.put("Nigeria", 189);
        regionValues.put("Rwanda", 195);
        regionValues.put("St Helena Ascension And Tristan Da Cunha", 67);
        regionValues.put("Sao Tome And Principe", 2);
        regionValues.put("Senegal", 9);
        // "Senegal", "Gambia" and "Senegal And Gambia" coexist, with "And" capitalised in the
        // combined key.
        regionValues.put("Senegal And Gambia", 46);
        regionValues.put("Seychelles", 16);
        regionValues.put("Sierra Leone", 33);
        regionValues.put("Somalia", 55);
        regionValues.put("South Africa", 62);
        // "South Africa And Lesotho" is 286, while "South Africa" 62 and "Lesotho" 81 come to 143.
        regionValues.put("South Africa And Lesotho", 286);
        regionValues.put("South Sudan", 83);
        regionValues.put("Sudan", 74);
        regionValues.put("Swaziland", 21);
        regionValues.put("Tanzania", 399);
        regionValues.put("Togo", 29);
        regionValues.put("Tunisia", 44);
        regionValues.put("Uganda", 173);
        regionValues.put("Zambia", 145);
        regionValues.put("Zimbabwe", 153);
        regionValues.put("Central America", 186);
        regionValues.put("Mexico", 356);
        regionValues.put("Belize", 7);
        regionValues.put("Costa Rica", 16);
        regionValues.put("El Salvador", 11);
        regionValues.put("Guatemala", 33);
        regionValues.put("Honduras", 26);
        regionValues.put("Nicaragua", 19);
        regionValues.put("Panama", 13);
        regionValues.put("Antigua Barbuda", 2);
        regionValues.put("Aruba Bonaire Curacao", 5);
        regionValues.put("Bahamas", 9);
        regionValues.put("Barbados", 2);
        regionValues.put("British Virgin Islands", 1);
        regionValues.put("Cayman Islands", 1);
        regionValues.put("Cuba", 38);
        regionValues.put("Dominica", 2);
        regionValues.put("Dominican Republic", 7);
        regionValues.put("Guadeloupe", 14);
        regionValues.put("Haiti", 14);
        // "Haiti - Dominican Republic" is 53, while "Haiti" and "Dominican Republic" alone are 14
        // and 7.
        regionValues.put("Haiti - Dominican Republic", 53);
        regionValues.put("Jamaica", 8);
        regionValues.put("Martinique", 11);
        regionValues.put("Puerto Rico", 62);
        regionValues.put("St Lucia", 2);
        regionValues.put("St Vincent Grenada", 3);
        regionValues.put("Trinidad Tobago", 7);
        regionValues.put("Turks Caicos", 1);
        regionValues.put("US Virgin Islands", 1);
        regionValues.put("Virgin Islands US - British", 2);
        // The district keys close the table; the constructor adds nothing conditionally, so each
        // instance ends with the same pairs.
        regionValues.put("Central Federal District", 550);
        regionValues.put("Crimean Federal District", 27);
        regionValues.put("North Caucasus Federal District", 91);
        regionValues.put("Northwestern Federal District", 1078);
        regionValues.put("Siberian Federal District", 1435);
        regionValues.put("South Federal District", 213);
        regionValues.put("Ural Federal District", 373);
        regionValues.put("Volga Federal District", 506);

    }

    /**
     * Returns the stored value for an exact key match, or 0 when the name is absent; no entry
     * stores 0, so a result of 0 means the name was not found.
     */
    public int getRegionValue(String regionName) {

        // HashMap.get accepts null, and no null key is stored, so a null name also comes back as
        // null here and then as 0.
        Integer val = regionValues.get(regionName);
        // The explicit null check matters: unboxing a null Integer straight into the int return
        // would throw NullPointerException.
        return val == null ? 0 : val;
    }


}
