/*
 * Immutable pair of a bsnr and a name for an operating site, both required and returned unchanged
 * by the getters.
 */
package de.syvivik.impfzert.model;

import org.jetbrains.annotations.NotNull;

public class ImpfZertOperatingSite {
    @NotNull
    private final String bsnr;
    @NotNull
    private final String name;

    public ImpfZertOperatingSite(@NotNull final String bsnr, @NotNull final String name) {
        this.bsnr = bsnr;
        this.name = name;
    }

    @NotNull
    public String getBsnr() {
        return bsnr;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
