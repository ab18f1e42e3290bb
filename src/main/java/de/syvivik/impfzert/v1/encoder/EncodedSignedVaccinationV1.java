/*
 * Holds the QR image, the validation link and the signed vaccination they were produced from. The
 * factory reads the link to extract the code after its '#'.
 */
package de.syvivik.impfzert.v1.encoder;

import de.syvivik.impfzert.v1.model.SignedVaccinationV1;

import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

/**
 * All fields are final and set only in the constructor, so a value never changes after it is
 * built.
 */
public class EncodedSignedVaccinationV1 {

    @NotNull
    private final BufferedImage image;

    @NotNull
    private final String link;

    @NotNull
    private final SignedVaccinationV1 signedVaccination;

    public EncodedSignedVaccinationV1(@NotNull BufferedImage image,
        @NotNull String link,
        @NotNull SignedVaccinationV1 signedVaccination) {
        this.image = image;
        this.link = link;
        this.signedVaccination = signedVaccination;
    }

    @NotNull
    public BufferedImage getImage() {
        return image;
    }

    @NotNull
    public String getLink() {
        return link;
    }

    @NotNull
    public SignedVaccinationV1 getSignedVaccination() {
        return signedVaccination;
    }
}
