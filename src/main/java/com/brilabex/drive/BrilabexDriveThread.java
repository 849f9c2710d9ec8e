package com.brilabex.drive;

import com.brilabex.drive.api.DriveApi;
import com.brilabex.drive.api.exception.DriveException;

/**
 * Thread with Brilabex Drive.
 * 
 */
class BrilabexDriveThread extends Thread
{
  private static final String CWD_PATH = "/Drive/Android";
  private static final String DRIVE_DIR = "Drive";

  private BrilabexMain mDrive;
  private int mHeight;
  private int mWidth;
  private String mArgs;

  /**
   * Initializes drive activation thread for Brilabex application.
   * 
   * @param drive
   *          - Brilabex Drive instance to run.
   */
  public BrilabexDriveThread(BrilabexMain drive)
  {
    this.mDrive = drive;
    setName("BrilabexDriveThread");
  }

  /**
   * Initializes size of the area to draw on...
   * 
   * @param height
   *          - height of draw surface.
   * @param width
   *          - width of draw surface.
   */
  void initSurfaceRect(int height, int width)
  {
    this.mHeight = height;
    this.mWidth = width;
  }

  /**
   * Creates string argument to send it to Navigation.
   * 
   * @param path
   *          - base path containing the Drive directory.
   */
  void setPath(String path)
  {
    // Example: path "/sdcard" gives " -cwd=/sdcard/Drive/Android". If this is not called, run does
    // nothing.
    this.mArgs = " -cwd=" + path + CWD_PATH;
  }

  public void run()
  {
    if (mDrive != null)
    {
      if (mArgs != null)
      {
        // Size is appended at run time, so initSurfaceRect may follow setPath. Width 800 and
        // height 480 give " -r800x480".
        mArgs += " -r" + mWidth + "x" + mHeight;
        // Blocks until navigation exits. The cleanup calls run only after that.
        mDrive.HelperWinMain(mArgs);
        mDrive.finishActivity();
        mDrive.DestroyJavaObjects();
        if(mDrive.isApi()){
          try{
            DriveApi.endApplication(5000);
          }catch(DriveException e){
            e.printStackTrace();
          }
        }
      }
    }
  }
}
