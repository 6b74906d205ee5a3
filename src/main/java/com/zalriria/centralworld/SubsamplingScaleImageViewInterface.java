package com.zalriria.centralworld;

/**
 * Callbacks that report an image view's centre point and scale after it initialises, pans or
 * zooms.
 */
public interface SubsamplingScaleImageViewInterface {
    public void imageViewDidInit(float centerX, float centerY, float scale);
    public void imageViewDidMove(float centerX, float centerY, float scale);
    public void imageViewDidZoom(float centerX, float centerY, float scale);
}
