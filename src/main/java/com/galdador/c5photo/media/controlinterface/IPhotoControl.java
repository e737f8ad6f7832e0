/*
 * Declares the commands a photo viewer offers its controls: slide show, zoom, moving between items
 * and fitting to screen, play/pause and stop, rotation, and exit.
 */
package com.galdador.c5photo.media.controlinterface;

public interface IPhotoControl {

    //Slide Show
    public void startSlideShow();
    public void stopSlideShow();
    
    //Zoom
    public void zoomIn();
    public void zoomOut();
    
    //Navigate
    public void playNext();
    public void fitToScreen();
    public void playPrevious();
    
    //Play&Pause
    public void playAndPause();
    public void stop();
    
    //Rotation
    public void rotateLeft();
    public void rotateRight();

    //Exit
    public void exit();
    
}
