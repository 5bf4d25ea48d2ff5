/*
 * Holds a fixed table from short language codes to each language's name written in its own script,
 * filled once and then only read. The static get method reads the table that the private
 * constructor fills through init, so instance() has to run at least once before any get call, or
 * get fails with a NullPointerException on the still-null map. Lookups are exact and
 * case-sensitive HashMap reads: an unknown or differently cased code gives null, not an error.
 */
package telnebex.webclient.common;

import java.util.HashMap;

/**
 * Class mapping language codes to the native names of the languages.
 */
public class LanguageList {

    //class-level variables
    private static HashMap<String, String> languages = null;
    /**
     * Lazily created sole instance; its only job is to trigger init, since all lookups go through
     * the static map rather than through this object.
     */
    private static LanguageList instance = null;

    //non-usable constructor, should not be instantiated externally
    private LanguageList() {
        // Filling the shared static map from the constructor ties table setup to the first
        // instance() call, which is what makes the later static get calls work.
        init();
    }

    /**
     * Returns the native name for an exact key, for example get("de") gives "Deutsch" and
     * get("DE") gives null because keys are stored only in lower case. Some values list several
     * spellings or scripts in one comma-separated string, so callers receive that whole string
     * rather than a single name.
     */
    public static String get(String language) {
        return languages.get(language);
    }

    /**
     * Creates the instance only when the field is still null and returns the cached one
     * afterwards, so init runs once and later calls never rebuild or reset the map.
     */
    public static LanguageList instance() {
        if (instance == null) {
            instance = new LanguageList();
        }
        return instance;
    }

    //adds all default languages
    private static void init() {
        // Initial capacity 183 is rounded by HashMap to a 256-slot table with a resize threshold
        // of 192 at the default 0.75 load factor, so the 184 put calls below fit without a rehash;
        // adding more than eight further entries would trigger one.
        languages = new HashMap<String, String>(183);
        languages.put("ab", "Аԥсуа");
        languages.put("aa", "Afaraf");
        languages.put("af", "Afrikaans");
        languages.put("ak", "Akan");
        languages.put("sq", "Shqip");
        languages.put("am", "አማርኛ");
        languages.put("ar", "العربية");
        languages.put("an", "Aragonés");
        languages.put("as", "অসমীয়া");
        languages.put("hy", "Հայերեն");
        languages.put("av", "авар мацӀ, магӀарул мацӀ");
        languages.put("ae", "avesta");
        languages.put("ay", "aymar aru");
        languages.put("az", "azərbaycan dili");
        languages.put("ba", "башҡорт теле");
        languages.put("bm", "bamanankan");
        languages.put("eu", "euskara, euskera");
        languages.put("be", "Беларуская");
        languages.put("bn", "বাংলা");
        languages.put("bh", "भोजपुरी");
        languages.put("bi", "Bislama");
        languages.put("bs", "bosanski jezik");
        languages.put("br", "brezhoneg");
        languages.put("bg", "български език");
        languages.put("my", "ဗမာစာ");
        languages.put("ca", "Català");
        languages.put("ch", "Chamoru");
        languages.put("ce", "нохчийн мотт");
        languages.put("ny", "chiCheŵa, chinyanja");
        // Where a language has several common forms, all of them sit in one value joined by
        // commas, with romanisations in parentheses, instead of in separate entries.
        languages.put("zh", "中文 (Zhōngwén), 汉语, 漢語");
        languages.put("cv", "чӑваш чӗлхи");
        languages.put("kw", "Kernewek");
        languages.put("co", "corsu, lingua corsa");
        languages.put("cr", "ᓀᐦᐃᔭᐍᐏᐣ");
        languages.put("hr", "hrvatski");
        languages.put("cs", "česky, čeština");
        languages.put("da", "dansk");
        languages.put("dv", "ދިވެހި");
        languages.put("dz", "རྫོང་ཁ");
        languages.put("en", "English");
        languages.put("eo", "Esperanto");
        languages.put("et", "eesti, eesti keel");
        languages.put("ee", "Eʋegbe");
        languages.put("fo", "føroyskt");
        languages.put("fj", "vosa Vakaviti");
        languages.put("fi", "suomi, suomen kieli");
        languages.put("fr", "français");
        languages.put("ff", "Fulfulde, Pulaar, Pular");
        languages.put("gl", "Galego");
        languages.put("de", "Deutsch");
        languages.put("el", "Ελληνικά");
        languages.put("gn", "Avañe'ẽ");
        languages.put("gu", "ગુજરાતી");
        languages.put("ht", "Kreyòl ayisyen");
        languages.put("ha", "Hausa, هَوُسَ");
        languages.put("he", "עברית");
        languages.put("hz", "Otjiherero");
        languages.put("hi", "हिन्दी, हिंदी");
        languages.put("ho", "Hiri Motu");
        languages.put("hu", "Magyar");
        languages.put("ia", "Interlingua");
        languages.put("id", "Bahasa Indonesia");
        languages.put("ie", "Interlingue");
        languages.put("ga", "Gaeilge");
        languages.put("ig", "Igbo");
        languages.put("ii", "ꆇꉙ");
        languages.put("ik", "Iñupiaq, Iñupiatun");
        languages.put("io", "Ido");
        languages.put("is", "Íslenska");
        languages.put("it", "Italiano");
        languages.put("iu", "ᐃᓄᒃᑎᑐᑦ");
        languages.put("ja", "日本語 (にほんご／にっぽんご)");
        languages.put("jv", "basa Jawa");
        languages.put("ka", "ქართული");
        languages.put("kg", "KiKongo");
        languages.put("ki", "Gĩkũyũ");
        languages.put("kj", "Kuanyama");
        languages.put("kk", "Қазақ тілі");
        languages.put("kl", "kalaallisut, kalaallit oqaasii");
        languages.put("km", "ភាសាខ្មែរ");
        languages.put("kn", "ಕನ್ನಡ");
        languages.put("ko", "한국어 (韓國語), 조선말 (朝鮮語)");
        languages.put("kr", "Kanuri");
        languages.put("ks", "कश्मीरी, كشميري\u200e");
        languages.put("ku", "Kurdî, كوردی\u200e");
        languages.put("kv", "коми кыв");
        languages.put("ky", "кыргыз тили");
        languages.put("la", "latine, lingua latina");
        languages.put("lb", "Lëtzebuergesch");
        languages.put("lg", "Luganda");
        languages.put("li", "Limburgs");
        languages.put("ln", "Lingála");
        languages.put("lo", "ພາສາລາວ");
        languages.put("lt", "lietuvių kalba");
        languages.put("", "Luba-Katanga");
        languages.put("lv", "latviešu valoda");
        languages.put("mg", "Malagasy fiteny");
        languages.put("mh", "Kajin M̧ajeļ");
        languages.put("gv", "Gaelg, Gailck");
        languages.put("te reo Māori", "Māori");
        languages.put("mk", "македонски јазик");
        languages.put("ml", "മലയാളം");
        languages.put("mn", "Монгол");
        languages.put("mr", "मराठी");
        languages.put("ms", "bahasa Melayu, بهاس ملايو\u200e");
        languages.put("mt", "Malti");
        languages.put("na", "Ekakairũ Naoero");
        // Norwegian has three keys here, nb, nn further down and no after it, each with its own
        // value, so a caller gets different names depending on which of the codes it passes.
        languages.put("nb", "Norsk bokmål");
        // Different codes can share an identical value, as nd here and nr below both map to
        // isiNdebele, so the table cannot be reliably inverted from name back to code.
        languages.put("nd", "isiNdebele");
        languages.put("ne", "नेपाली");
        languages.put("ng", "Owambo");
        languages.put("nl", "Nederlands, Vlaams");
        languages.put("nn", "Nynorsk");
        languages.put("no", "Norsk");
        // Same display value as nd above; a reverse map built from this table would keep only one
        // of the two codes.
        languages.put("nr", "isiNdebele");
        languages.put("nv", "Diné bizaad, Dinékʼehǰí");
        languages.put("oc", "Occitan");
        languages.put("oj", "ᐊᓂᔑᓈᐯᒧᐎᓐ");
        languages.put("cu", "ѩзыкъ словѣньскъ");
        languages.put("om", "Afaan Oromoo");
        languages.put("or", "ଓଡ଼ିଆ");
        languages.put("os", "Ирон æвзаг");
        languages.put("pa", "ਪੰਜਾਬੀ, پنجابی\u200e");
        languages.put("pi", "पाऴि");
        languages.put("fa", "فارسی");
        languages.put("pl", "polski");
        languages.put("ps", "پښتو");
        languages.put("pt", "Português");
        languages.put("qu", "Runa Simi, Kichwa");
        languages.put("rm", "rumantsch grischun");
        languages.put("rn", "kiRundi");
        languages.put("ro", "română");
        languages.put("ru", "Русский язык");
        languages.put("rw", "Ikinyarwanda");
        languages.put("sa", "संस्कृतम्");
        languages.put("sc", "sardu");
        languages.put("sd", "सिन्धी, سنڌي، سندھی\u200e");
        languages.put("se", "Davvisámegiella");
        languages.put("sm", "gagana fa'a Samoa");
        languages.put("sg", "yângâ tî sängö");
        languages.put("sr", "српски језик");
        languages.put("gd", "Gàidhlig");
        languages.put("sn", "chiShona");
        languages.put("si", "සිංහල");
        languages.put("sk", "slovenčina");
        languages.put("sl", "slovenščina");
        languages.put("so", "Soomaaliga, af Soomaali");
        languages.put("st", "Sesotho");
        languages.put("es", "español, castellano");
        languages.put("su", "Basa Sunda");
        languages.put("sw", "Kiswahili");
        languages.put("ss", "SiSwati");
        languages.put("sv", "svenska");
        languages.put("ta", "தமிழ்");
        languages.put("te", "తెలుగు");
        languages.put("tg", "тоҷикӣ, toğikī, تاجیکی\u200e");
        languages.put("th", "ไทย");
        languages.put("ti", "ትግርኛ");
        languages.put("bo", "བོད་ཡིག");
        languages.put("tk", "Türkmen, Түркмен");
        // Values may mix scripts, here Latin and Tagalog script side by side, so anything
        // rendering them needs fonts covering all of these Unicode blocks.
        languages.put("tl", "Wikang Tagalog, ᜏᜒᜃᜅ᜔ ᜆᜄᜎᜓᜄ᜔");
        languages.put("tn", "Setswana");
        languages.put("to", "faka Tonga");
        languages.put("tr", "Türkçe");
        languages.put("ts", "Xitsonga");
        languages.put("tt", "татарча, tatarça, تاتارچا\u200e");
        languages.put("tw", "Twi");
        languages.put("ty", "Reo Mā`ohi");
        languages.put("ug", "Uyƣurqə, ئۇيغۇرچە\u200e");
        languages.put("uk", "Українська");
        languages.put("ur", "اردو");
        languages.put("uz", "O'zbek, Ўзбек, أۇزبېك\u200e");
        languages.put("ve", "Tshivenḓa");
        languages.put("vi", "Tiếng Việt");
        languages.put("vo", "Volapük");
        languages.put("wa", "Walon");
        languages.put("cy", "Cymraeg");
        languages.put("wo", "Wollof");
        languages.put("fy", "Frysk");
        languages.put("xh", "isiXhosa");
        languages.put("yi", "ייִדיש");
        languages.put("yo", "Yorùbá");
        languages.put("za", "Saɯ cueŋƅ, Saw cuengh");
        // Last entry; since init only ever adds, the table's content is exactly these puts, and a
        // put with a key already used would silently replace the earlier value rather than fail.
        languages.put("zu", "isiZulu");
    }
}
