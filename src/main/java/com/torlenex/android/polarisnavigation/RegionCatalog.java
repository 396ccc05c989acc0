/*
 * Holds fixed lookup tables from English region names to R.string resource ids, one table per
 * continent or country group. The constructor fills every table, and getAllRegions merges them
 * into one fresh sorted map. Each table is a TreeMap, so iteration follows String natural order
 * whatever order entries were put in. That order is case-sensitive, so "DR Congo" comes before
 * "Djibouti" because uppercase R sorts ahead of lowercase j. A separate list keeps top-level group
 * names in the order they were added.
 */
package com.torlenex.android.polarisnavigation;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Nothing here is static, so every new instance repeats all the insertions below and holds its own
 * copies of the tables.
 */
public class RegionCatalog {

    /**
     * The only table created at its declaration; the rest are created in the constructor, so every
     * field is non-null once it returns. Keys must match exactly, spaces, hyphens and case
     * included, and a null key makes lookups on these naturally ordered maps throw
     * NullPointerException. Values are generated int resource ids, not the text itself.
     */
    private TreeMap<String, Integer> usStates = new TreeMap<>();
    /**
     * Mixes whole countries with parts and groupings such as "England", "Great Britain" and
     * "Germany - North", each under its own key and resource id.
     */
    private TreeMap<String, Integer> europeCountries;
    private TreeMap<String, Integer> canadaProvinces;
    private TreeMap<String, Integer> oceaniaCountries;
    /**
     * Holds "Georgia_Asia" with an underscore, while the Europe table uses "Georgia - Country" and
     * the US table uses "Georgia"; all three are different keys, so each survives a merge and a
     * lookup must use the exact form.
     */
    private TreeMap<String, Integer> asiaCountries;
    private TreeMap<String, Integer> southAmericaCountries;
    private TreeMap<String, Integer> africaCountries;
    private TreeMap<String, Integer> centralAmericaCountries;
    private TreeMap<String, Integer> caribbeanCountries;

    /**
     * Keyed by federal district; the country as a whole is the "Russia" key of europeCountries,
     * not an entry here.
     */
    private TreeMap<String, Integer> russiaFederalDistricts;
    /**
     * Plain list of group names; unlike the maps it is not sorted, so its order is simply the
     * order of the add calls.
     */
    private ArrayList<String> regionNames;


    /**
     * Fills the tables block by block. Because TreeMap sorts on insertion, where an entry sits
     * inside its block has no effect on iteration order, and putting a key that is already present
     * would silently replace its resource id rather than add a second entry.
     */
    public RegionCatalog() {

        // First in iteration; a whole name sorts ahead of longer keys it prefixes, so "Alaska"
        // precedes "Alaska - North" and "Alaska - South".
        usStates.put("Alabama", R.string.Alabama);
        usStates.put("Alaska", R.string.Alaska);
        usStates.put("Alaska - North", R.string.Alaska_North);
        usStates.put("Alaska - South", R.string.Alaska_South);
        usStates.put("Arizona", R.string.Arizona);
        usStates.put("Arkansas", R.string.Arkansas);
        usStates.put("California", R.string.California);
        usStates.put("Colorado", R.string.Colorado);
        usStates.put("Connecticut", R.string.Connecticut);
        usStates.put("Delaware", R.string.Delaware);
        // Keys keep the spaces of the display name while the resource names use underscores, so
        // lookups pass "District of Columbia", never "District_of_Columbia".
        usStates.put("District of Columbia", R.string.District_of_Columbia);
        usStates.put("Florida", R.string.Florida);
        usStates.put("Georgia", R.string.Georgia);
        usStates.put("Hawaii", R.string.Hawaii);
        usStates.put("Idaho", R.string.Idaho);
        usStates.put("Illinois", R.string.Illinois);
        usStates.put("Indiana", R.string.Indiana);
        usStates.put("Iowa", R.string.Iowa);
        usStates.put("Kansas", R.string.Kansas);
        usStates.put("Kentucky", R.string.Kentucky);
        usStates.put("Louisiana", R.string.Louisiana);
        usStates.put("Maine", R.string.Maine);
        usStates.put("Maryland", R.string.Maryland);
        usStates.put("Massachusetts", R.string.Massachusetts);
        usStates.put("Michigan", R.string.Michigan);
        usStates.put("Minnesota", R.string.Minnesota);
        usStates.put("Mississippi", R.string.Mississippi);
        usStates.put("Missouri", R.string.Missouri);
        usStates.put("Montana", R.string.Montana);
        usStates.put("Nebraska", R.string.Nebraska);
        usStates.put("Nevada", R.string.Nevada);
        usStates.put("New Hampshire", R.string.New_Hampshire);
        usStates.put("New Jersey", R.string.New_Jersey);
        usStates.put("New Mexico", R.string.New_Mexico);
        usStates.put("New York", R.string.New_York);
        usStates.put("North Carolina", R.string.North_Carolina);
        usStates.put("North Dakota", R.string.North_Dakota);
        usStates.put("Ohio", R.string.Ohio);
        usStates.put("Oklahoma", R.string.Oklahoma);
        usStates.put("Oregon", R.string.Oregon);
        usStates.put("Pennsylvania", R.string.Pennsylvania);
        usStates.put("Rhode Island", R.string.Rhode_Island);
        usStates.put("South Carolina", R.string.South_Carolina);
        usStates.put("South Dakota", R.string.South_Dakota);
        usStates.put("Tennessee", R.string.Tennessee);
        usStates.put("Texas", R.string.Texas);
        // A non-state area shares this table, and sorting puts it between "Texas" and "Utah": "US"
        // and "Utah" share 'U', and uppercase 'S' sorts before lowercase 't'.
        usStates.put("US Pacific Islands", R.string.US_Pacific_Islands);
        usStates.put("Utah", R.string.Utah);
        usStates.put("Vermont", R.string.Vermont);
        usStates.put("Virginia", R.string.Virginia);
        usStates.put("Washington", R.string.Washington);
        usStates.put("West Virginia", R.string.West_Virginia);
        usStates.put("Wisconsin", R.string.Wisconsin);
        usStates.put("Wyoming", R.string.Wyoming);

        // From here on each table is created right before it is filled.
        europeCountries = new TreeMap<>();

        europeCountries.put("Albania", R.string.Albania);
        europeCountries.put("Andorra", R.string.Andorra);
        europeCountries.put("Austria", R.string.Austria);
        europeCountries.put("Azores", R.string.Azores);
        europeCountries.put("Belarus", R.string.Belarus);
        europeCountries.put("Belgium", R.string.Belgium);
        europeCountries.put("Bosnia-Herzegovina", R.string.Bosnia_Herzegovina);
        europeCountries.put("Bulgaria", R.string.Bulgaria);
        europeCountries.put("Croatia", R.string.Croatia);
        europeCountries.put("Cyprus", R.string.Cyprus);
        europeCountries.put("Czech Republic", R.string.Czech_Republic);
        europeCountries.put("Denmark", R.string.Denmark);
        europeCountries.put("England", R.string.England);
        europeCountries.put("Estonia", R.string.Estonia);
        europeCountries.put("Faroe Islands", R.string.Faroe_Islands);
        europeCountries.put("Finland", R.string.Finland);
        europeCountries.put("France", R.string.France);
        europeCountries.put("France - North", R.string.France_North);
        europeCountries.put("France - South", R.string.France_South);
        europeCountries.put("Georgia - Country", R.string.Georgia_Country);
        europeCountries.put("Germany", R.string.Germany);
        europeCountries.put("Germany - North", R.string.Germany_North);
        europeCountries.put("Germany - South", R.string.Germany_South);
        europeCountries.put("Great Britain", R.string.Great_Britain);
        europeCountries.put("Greece", R.string.Greece);
        europeCountries.put("Hungary", R.string.Hungary);
        europeCountries.put("Iceland", R.string.Iceland);
        europeCountries.put("Ireland", R.string.Ireland);
        // "Ireland" and this combined key are separate entries with separate resource ids; the
        // shorter key sorts first because it is a prefix of the longer one.
        europeCountries.put("Ireland and Northern Ireland", R.string.Ireland_And_Northern_Ireland);
        europeCountries.put("Isle of Man", R.string.Isle_of_Man);
        europeCountries.put("Italy", R.string.Italy);
        europeCountries.put("Kosovo", R.string.Kosovo);
        europeCountries.put("Latvia", R.string.Latvia);
        europeCountries.put("Liechtenstein", R.string.Liechtenstein);
        europeCountries.put("Lithuania", R.string.Lithuania);
        europeCountries.put("Luxembourg", R.string.Luxembourg);
        europeCountries.put("Macedonia", R.string.Macedonia);
        europeCountries.put("Malta", R.string.Malta);
        europeCountries.put("Moldova", R.string.Moldova);
        europeCountries.put("Monaco", R.string.Monaco);
        europeCountries.put("Montenegro", R.string.Montenegro);
        europeCountries.put("Netherlands", R.string.Netherlands);
        europeCountries.put("Norway", R.string.Norway);
        europeCountries.put("Poland", R.string.Poland);
        europeCountries.put("Portugal", R.string.Portugal);
        europeCountries.put("Romania", R.string.Romania);
        // Russia appears here as one country while its federal districts sit in their own table,
        // so the merged map carries both the country key and the district keys.
        europeCountries.put("Russia", R.string.Russia);
        europeCountries.put("Scotland", R.string.Scotland);
        europeCountries.put("Serbia", R.string.Serbia);
        europeCountries.put("Slovakia", R.string.Slovakia);
        europeCountries.put("Slovenia", R.string.Slovenia);
        europeCountries.put("Spain", R.string.Spain);
        europeCountries.put("Sweden", R.string.Sweden);
        europeCountries.put("Switzerland", R.string.Switzerland);
        europeCountries.put("Turkey", R.string.Turkey);
        europeCountries.put("Ukraine", R.string.Ukraine);
        europeCountries.put("Wales", R.string.Wales);

        canadaProvinces = new TreeMap<>();

        canadaProvinces.put("Alberta", R.string.Alberta);
        canadaProvinces.put("British Columbia", R.string.British_Columbia);
        canadaProvinces.put("Manitoba", R.string.Manitoba);
        canadaProvinces.put("New Brunswick", R.string.New_Brunswick);
        // Uses a bare hyphen, unlike the spaced " - " of keys such as "Alaska - North", so callers
        // must match this exact form.
        canadaProvinces.put("Newfoundland-Labrador", R.string.Newfoundland_Labrador);
        canadaProvinces.put("Northwest Territories", R.string.Northwest_Territories);
        canadaProvinces.put("Nova Scotia", R.string.Nova_Scotia);
        canadaProvinces.put("Nunavut", R.string.Nunavut);
        canadaProvinces.put("Ontario", R.string.Ontario);
        canadaProvinces.put("Prince Edward Island", R.string.Prince_Edward_Island);
        canadaProvinces.put("Quebec", R.string.Quebec);
        canadaProvinces.put("Saskatchewan", R.string.Saskatchewan);
        canadaProvinces.put("Yukon", R.string.Yukon);

        oceaniaCountries = new TreeMap<>();

        oceaniaCountries.put("Australia", R.string.Australia);
        // The group label "Australia-Oceania", also found in regionNames, is a key here too, so it
        // resolves to a resource id like any country; "Africa" and "Central America" follow the
        // same pattern in their tables.
        oceaniaCountries.put("Australia-Oceania", R.string.Australia_Oceania);
        oceaniaCountries.put("Fiji", R.string.Fiji);
        oceaniaCountries.put("New Caledonia", R.string.New_Caledonia);
        oceaniaCountries.put("New Zealand", R.string.New_Zealand);
        oceaniaCountries.put("Papua New Guinea", R.string.Papua_New_Guinea);

        asiaCountries = new TreeMap<>();

        // The Asia table holds combined keys such as "Malaysia Singapore Brunei" next to the
        // single "Singapore", each its own entry.
        asiaCountries.put("Afghanistan", R.string.Afghanistan);
        asiaCountries.put("Armenia", R.string.Armenia);
        asiaCountries.put("Azerbaijan", R.string.Azerbaijan);
        asiaCountries.put("Bahrain", R.string.Bahrain);
        asiaCountries.put("Bangladesh", R.string.Bangladesh);
        asiaCountries.put("Bhutan", R.string.Bhutan);
        asiaCountries.put("Cambodia", R.string.Cambodia);
        asiaCountries.put("China", R.string.China);
        asiaCountries.put("Georgia_Asia", R.string.Georgia_Asia);
        // Put out of alphabetical order, but the TreeMap still iterates it between "Pakistan" and
        // "Philippines", since at the second letter 'a' < 'e' < 'h'.
        asiaCountries.put("Persian Gulf States", R.string.Persian_Gulf_States);
        asiaCountries.put("India", R.string.India);
        asiaCountries.put("Indonesia", R.string.Indonesia);
        asiaCountries.put("Iran", R.string.Iran);
        asiaCountries.put("Iraq", R.string.Iraq);
        asiaCountries.put("Israel", R.string.Israel);
        asiaCountries.put("Japan", R.string.Japan);
        asiaCountries.put("Jordan", R.string.Jordan);
        asiaCountries.put("Kazakhstan", R.string.Kazakhstan);
        asiaCountries.put("Kuwait", R.string.Kuwait);
        asiaCountries.put("Kyrgyzstan", R.string.Kyrgyzstan);
        asiaCountries.put("Laos", R.string.Laos);
        asiaCountries.put("Lebanon", R.string.Lebanon);
        asiaCountries.put("Malaysia Singapore Brunei", R.string.Malaysia_Singapore_Brunei);
        asiaCountries.put("Maldives", R.string.Maldives);
        asiaCountries.put("Mongolia", R.string.Mongolia);
        asiaCountries.put("Myanmar", R.string.Myanmar);
        // "Myanmar" and "Myanmar Burma" are two entries with their own resource ids; the bare name
        // sorts first.
        asiaCountries.put("Myanmar Burma", R.string.Myanmar_Burma);
        asiaCountries.put("Nepal", R.string.Nepal);
        asiaCountries.put("North Korea", R.string.North_Korea);
        asiaCountries.put("Oman", R.string.Oman);
        asiaCountries.put("Pakistan", R.string.Pakistan);
        asiaCountries.put("Philippines", R.string.Philippines);
        asiaCountries.put("Qatar", R.string.Qatar);
        asiaCountries.put("Saudi Arabia", R.string.Saudi_Arabia);
        asiaCountries.put("Singapore", R.string.Singapore);
        asiaCountries.put("South Korea", R.string.South_Korea);
        asiaCountries.put("Sri Lanka", R.string.Sri_Lanka);
        asiaCountries.put("Syria", R.string.Syria);
        asiaCountries.put("Taiwan", R.string.Taiwan);
        asiaCountries.put("Tajikistan", R.string.Tajikistan);
        asiaCountries.put("Thailand", R.string.Thailand);
        asiaCountries.put("Turkmenistan", R.string.Turkmenistan);
        asiaCountries.put("United Arab Emirates", R.string.United_Arab_Emirates);
        asiaCountries.put("Uzbekistan", R.string.Uzbekistan);
        asiaCountries.put("Vietnam", R.string.Vietnam);
        asiaCountries.put("Yemen", R.string.Yemen);

        southAmericaCountries = new TreeMap<>();

        southAmericaCountries.put("Argentina", R.string.Argentina);
        southAmericaCountries.put("Bolivia", R.string.Bolivia);
        southAmericaCountries.put("Brazil", R.string.Brazil);
        southAmericaCountries.put("Chile", R.string.Chile);
        southAmericaCountries.put("Colombia", R.string.Colombia);
        // Spelling variants are separate keys: "Colombia" and "Columbia", like "French Guiana" and
        // "French Guyana" below, each map to their own resource id, and a lookup finds only the
        // exact spelling given.
        southAmericaCountries.put("Columbia", R.string.Columbia);
        southAmericaCountries.put("Ecuador", R.string.Ecuador);
        southAmericaCountries.put("French Guiana", R.string.French_Guiana);
        southAmericaCountries.put("French Guyana", R.string.French_Guyana);
        southAmericaCountries.put("Guyana", R.string.Guyana);
        southAmericaCountries.put("Paraguay", R.string.Paraguay);
        southAmericaCountries.put("Peru", R.string.Peru);
        southAmericaCountries.put("Suriname", R.string.Suriname);
        southAmericaCountries.put("Uruguay", R.string.Uruguay);
        southAmericaCountries.put("Venezuela", R.string.Venezuela);

        africaCountries = new TreeMap<>();

        africaCountries.put("Africa", R.string.Africa);
        africaCountries.put("Algeria", R.string.Algeria);
        africaCountries.put("Angola", R.string.Angola);
        africaCountries.put("Benin", R.string.Benin);
        africaCountries.put("Botswana", R.string.Botswana);
        africaCountries.put("Burkina Faso", R.string.Burkina_Faso);
        africaCountries.put("Burundi", R.string.Burundi);
        africaCountries.put("Cameroon", R.string.Cameroon);
        africaCountries.put("Canary Islands", R.string.Canary_Islands);
        africaCountries.put("Cape Verde", R.string.Cape_Verde);
        africaCountries.put("Central African Republic", R.string.Central_African_Republic);
        africaCountries.put("Chad", R.string.Chad);
        africaCountries.put("Comores", R.string.Comores);
        africaCountries.put("Congo", R.string.Congo);
        // Among the Congo keys the order is "Congo", "Congo - Brazzaville", then "Congo Democratic
        // Republic": after the shared "Congo " the hyphen (45) sorts before 'D' (68).
        africaCountries.put("Congo - Brazzaville", R.string.Congo_Brazzaville);
        africaCountries.put("Congo Democratic Republic", R.string.Congo_Democratic_Republic);
        africaCountries.put("Cote d Ivoire", R.string.Cote_d_Ivoire);
        africaCountries.put("Djibouti", R.string.Djibouti);
        africaCountries.put("DR Congo", R.string.DR_Congo);
        africaCountries.put("Egypt", R.string.Egypt);
        africaCountries.put("Equatorial Guinea", R.string.Equatorial_Guinea);
        africaCountries.put("Eritrea", R.string.Eritrea);
        africaCountries.put("Ethiopia", R.string.Ethiopia);
        africaCountries.put("Gabon", R.string.Gabon);
        africaCountries.put("Gambia", R.string.Gambia);
        africaCountries.put("Ghana", R.string.Ghana);
        africaCountries.put("Guinea", R.string.Guinea);
        africaCountries.put("Guinea Bissau", R.string.Guinea_Bissau);
        // "Ivory Coast" and "Cote d Ivoire", written without an apostrophe, are two distinct
        // entries.
        africaCountries.put("Ivory Coast", R.string.Ivory_Coast);
        africaCountries.put("Kenya", R.string.Kenya);
        africaCountries.put("Lesotho", R.string.Lesotho);
        africaCountries.put("Liberia", R.string.Liberia);
        africaCountries.put("Libya", R.string.Libya);
        africaCountries.put("Madagascar", R.string.Madagascar);
        africaCountries.put("Malawi", R.string.Malawi);
        africaCountries.put("Mali", R.string.Mali);
        africaCountries.put("Mauritania", R.string.Mauritania);
        africaCountries.put("Mauritius", R.string.Mauritius);
        africaCountries.put("Morocco", R.string.Morocco);
        africaCountries.put("Mozambique", R.string.Mozambique);
        africaCountries.put("Namibia", R.string.Namibia);
        africaCountries.put("Niger", R.string.Niger);
        africaCountries.put("Nigeria", R.string.Nigeria);
        africaCountries.put("Rwanda", R.string.Rwanda);
        africaCountries.put("Sao Tome And Principe", R.string.Sao_Tome_And_Principe);
        africaCountries.put("Senegal", R.string.Senegal);
        africaCountries.put("Senegal And Gambia", R.string.Senegal_And_Gambia);
        africaCountries.put("Seychelles", R.string.Seychelles);
        africaCountries.put("Sierra Leone", R.string.Sierra_Leone);
        africaCountries.put("Somalia", R.string.Somalia);
        africaCountries.put("South Africa", R.string.South_Africa);
        africaCountries.put("South Africa And Lesotho", R.string.South_Africa_And_Lesotho);
        africaCountries.put("South Sudan", R.string.South_Sudan);
        africaCountries.put("St Helena Ascension And Tristan Da Cunha", R.string.St_Helena_Ascension_And_Tristan_Da_Cunha);
        africaCountries.put("Sudan", R.string.Sudan);
        africaCountries.put("Swaziland", R.string.Swaziland);
        africaCountries.put("Tanzania", R.string.Tanzania);
        africaCountries.put("Togo", R.string.Togo);
        africaCountries.put("Tunisia", R.string.Tunisia);
        africaCountries.put("Uganda", R.string.Uganda);
        africaCountries.put("Zambia", R.string.Zambia);
        africaCountries.put("Zimbabwe", R.string.Zimbabwe);

        centralAmericaCountries = new TreeMap<>();

        // Although inserted first, "Central America" iterates second, after "Belize", and "Mexico"
        // lands between "Honduras" and "Nicaragua"; only key order decides iteration.
        centralAmericaCountries.put("Central America", R.string.Central_America);
        centralAmericaCountries.put("Mexico", R.string.Mexico);
        centralAmericaCountries.put("Belize", R.string.Belize);
        centralAmericaCountries.put("Costa Rica", R.string.Costa_Rica);
        centralAmericaCountries.put("El Salvador", R.string.El_Salvador);
        centralAmericaCountries.put("Guatemala", R.string.Guatemala);
        centralAmericaCountries.put("Honduras", R.string.Honduras);
        centralAmericaCountries.put("Nicaragua", R.string.Nicaragua);
        centralAmericaCountries.put("Panama", R.string.Panama);

        caribbeanCountries = new TreeMap<>();

        // Caribbean keys join names with spaces only, as in "Antigua Barbuda" and "Trinidad
        // Tobago"; a lookup must use exactly that form.
        caribbeanCountries.put("Antigua Barbuda", R.string.Antigua_Barbuda);
        caribbeanCountries.put("Aruba Bonaire Curacao", R.string.Aruba_Bonaire_Curacao);
        caribbeanCountries.put("Bahamas", R.string.Bahamas);
        caribbeanCountries.put("Barbados", R.string.Barbados);
        caribbeanCountries.put("British Virgin Islands", R.string.British_Virgin_Islands);
        caribbeanCountries.put("Cayman Islands", R.string.Cayman_Islands);
        caribbeanCountries.put("Cuba", R.string.Cuba);
        caribbeanCountries.put("Dominica", R.string.Dominica);
        caribbeanCountries.put("Dominican Republic", R.string.Dominican_Republic);
        caribbeanCountries.put("Guadeloupe", R.string.Guadeloupe);
        caribbeanCountries.put("Haiti", R.string.Haiti);
        // A combined key next to the separate "Haiti" and "Dominican Republic" entries; all three
        // resolve independently.
        caribbeanCountries.put("Haiti - Dominican Republic", R.string.Haiti_Dominican_Republic);
        caribbeanCountries.put("Jamaica", R.string.Jamaica);
        caribbeanCountries.put("Martinique", R.string.Martinique);
        caribbeanCountries.put("Puerto Rico", R.string.Puerto_Rico);
        caribbeanCountries.put("St Lucia", R.string.St_Lucia);
        caribbeanCountries.put("St Vincent Grenada", R.string.St_Vincent_Grenada);
        caribbeanCountries.put("Trinidad Tobago", R.string.Trinidad_Tobago);
        caribbeanCountries.put("Turks Caicos", R.string.Turks_Caicos);
        caribbeanCountries.put("US Virgin Islands", R.string.US_Virgin_Islands);
        // "US Virgin Islands" and this combined key are separate entries, and both are distinct
        // from "US Pacific Islands" in the US table.
        caribbeanCountries.put("Virgin Islands US - British", R.string.Virgin_Islands_US_British);

        // Iteration runs from "Central Federal District" to "Volga Federal District", the same
        // order as the puts below; "North Caucasus" precedes "Northwestern" because a space sorts
        // before 'w'.
        russiaFederalDistricts = new TreeMap<>();
        russiaFederalDistricts.put("Central Federal District", R.string.Central_Federal_District);
        russiaFederalDistricts.put("Crimean Federal District", R.string.Crimean_Federal_District);
        russiaFederalDistricts.put("North Caucasus Federal District", R.string.North_Caucasus_Federal_District);
        russiaFederalDistricts.put("Northwestern Federal District", R.string.Northwestern_Federal_District);
        russiaFederalDistricts.put("Siberian Federal District", R.string.Siberian_Federal_District);
        russiaFederalDistricts.put("South Federal District", R.string.South_Federal_District);
        russiaFederalDistricts.put("Ural Federal District", R.string.Ural_Federal_District);
        russiaFederalDistricts.put("Volga Federal District", R.string.Volga_Federal_District);

        // Added in alphabetical order, so this unsorted list still reads A to Z, and a new group
        // name must go in at the right spot to keep that. "Russia" here names a group, while the
        // same text is also a key of europeCountries.
        regionNames = new ArrayList<>();

        regionNames.add("Africa");
        regionNames.add("Asia");
        regionNames.add("Australia-Oceania");
        regionNames.add("Canada");
        regionNames.add("Caribbean");
        regionNames.add("Central America");
        regionNames.add("Europe");
        regionNames.add("Russia");
        regionNames.add("South America");
        regionNames.add("USA");
    }

    /**
     * Builds and returns a new map on every call, so callers can modify the result without
     * affecting the tables, at the cost of copying every entry each time. putAll replaces the
     * value of a key already present, so a key found in two tables would keep the resource id from
     * the table merged later in this sequence, which ends with russiaFederalDistricts. The merge
     * order has no effect on iteration order, which stays sorted by key.
     */
    public TreeMap<String, Integer> getAllRegions() {
        TreeMap<String, Integer> allRegions = new TreeMap<>();
        allRegions.putAll(usStates);
        allRegions.putAll(europeCountries);
        allRegions.putAll(asiaCountries);
        allRegions.putAll(centralAmericaCountries);
        allRegions.putAll(africaCountries);
        allRegions.putAll(southAmericaCountries);
        allRegions.putAll(canadaProvinces);
        allRegions.putAll(oceaniaCountries);
        allRegions.putAll(caribbeanCountries);
        allRegions.putAll(russiaFederalDistricts);
        return allRegions;
    }


}
