/*
 * Holds, in final fields, the rendered code image, the validation link and the signed vaccination
 * they were made from, as returned by SignedVaccinationEncoderV2.encode. ImpfZertFactoryV2 takes
 * the code after '#' from the link and passes the whole object into the form data.
 */
package de.syvivik.impfzert.v2.encoder;

import de.syvivik.impfzert.v2.model.SignedVaccinationV2;

import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

public class EncodedSignedVaccinationV2 {
    @NotNull
    private final BufferedImage image;
    @NotNull
    private final String link;
    @NotNull
    private final SignedVaccinationV2 signedVaccination;

    public EncodedSignedVaccinationV2(
            @NotNull BufferedImage image,
            @NotNull String link,
            @NotNull SignedVaccinationV2 signedVaccination
    ) {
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
    public SignedVaccinationV2 getSignedVaccination() {
        return signedVaccination;
    }
}
