/*
 * Holds a card's holder, ICCSN and SMC_B/HBA type as an immutable value whose equality and hash
 * cover all three fields. Instances come from the plain constructor, from a Jackson property map,
 * or from the Java properties text that storeIntoString writes and loadFromString reads back.
 */
package de.syvivik.impfzert.standalone;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Jackson uses the fields directly and ignores getters, so getDescription and getIccsn never
 * become JSON properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class CardInfo {

    public enum SimpleCardType {
        SMC_B,
        HBA
    }

    @NotNull
    private final String holder;
    @NotNull
    private final String iccsn;
    @NotNull
    private final SimpleCardType cardType;

    @NotNull
    public String getDescription() {
        // Example: type HBA, holder "Praxis", ICCSN "8027" gives "HBA von Praxis (ID:8027)".
        return String.format("%s von %s (ID:%s)", cardType, holder, iccsn);
    }

    public CardInfo(@NotNull String holder, @NotNull String iccsn, @NotNull SimpleCardType cardType) {
        this.holder = holder;
        this.iccsn = iccsn;
        this.cardType = cardType;
    }

    /**
     * All three keys must be present: a missing key makes get return null and toString throw, and
     * a cardType that is not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    @SuppressWarnings("unused")
    @JsonCreator
    public CardInfo(@NotNull Map<String, Object> properties) {
        this.holder = properties.get("holder").toString();
        this.iccsn = properties.get("iccsn").toString();
        this.cardType = SimpleCardType.valueOf(properties.get("cardType").toString());
    }

    @NotNull
    public String getIccsn() {
        return iccsn;
    }

    @NotNull
    @Override
    public String toString() {
        return getDescription();
    }

    @NotNull
    String storeIntoString() {
        final Properties p = new Properties();
        p.put("holder", holder);
        p.put("iccsn", iccsn);
        // The properties key is lower-case cardtype, unlike the JSON key cardType; loadFromString
        // reads the same lower-case key.
        p.put("cardtype", this.cardType.name());
        final StringWriter stringWriter = new StringWriter();
        try {
            // An exception is swallowed, so the method returns whatever text was written.
            p.store(stringWriter, "");
        } catch (IOException e) {
            // ok
        }
        return stringWriter.toString();
    }

    @NotNull
    static CardInfo loadFromString(@NotNull String s) {
        final Properties p = new Properties();
        final StringReader stringReader = new StringReader(s);
        try {
            p.load(stringReader);
        } catch (IOException e) {
            // ok
        }
        // A missing cardtype entry passes null to valueOf, which throws NullPointerException.
        return new CardInfo(p.getProperty("holder"), p.getProperty("iccsn"),
                CardInfo.SimpleCardType.valueOf(p.getProperty("cardtype")));
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain CardInfo.
        if (o == null || getClass() != o.getClass()) return false;
        CardInfo cardInfo = (CardInfo) o;
        return holder.equals(cardInfo.holder) && iccsn.equals(cardInfo.iccsn) && cardType == cardInfo.cardType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(holder, iccsn, cardType);
    }
}
