package com.zalriria.centralworld;

/**
 * Callbacks that report an image view's scale and the screen position of the image's top-left
 * corner after it initialises, pans or zooms.
 */
public interface SubsamplingScaleImageViewInterface {
    public void imageViewDidInit(float scale, float xPos, float yPos);
    public void imageViewDidMove(float scale, float xPos, float yPos);
    public void imageViewDidZoom(float scale, float xPos, float yPos);
}
