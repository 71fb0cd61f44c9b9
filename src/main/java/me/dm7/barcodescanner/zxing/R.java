package me.dm7.barcodescanner.zxing;

public final class R {
  private R() {}
  
  public static final class attr {
    public static int borderAlpha = 0x7f040076;
    public static int borderColor = 0x7f040077;
    public static int borderLength = 0x7f040078;
    public static int borderWidth = 0x7f04007b;
    public static int cornerRadius = 0x7f040157;
    public static int finderOffset = 0x7f0401df;
    public static int laserColor = 0x7f040272;
    public static int laserEnabled = 0x7f040273;
    public static int maskColor = 0x7f0402dd;
    public static int roundedCorner = 0x7f0403af;
    public static int shouldScaleToFill = 0x7f0403cd;
    public static int squaredFinder = 0x7f0403f0;
    
    private attr() {}
  }

  public static final class color {
    public static int viewfinder_border = 0x7f060334;
    public static int viewfinder_laser = 0x7f060335;
    public static int viewfinder_mask = 0x7f060336;
    
    private color() {}
  }

  public static final class integer {
    public static int viewfinder_border_length = 0x7f0a0045;
    public static int viewfinder_border_width = 0x7f0a0046;
    
    private integer() {}
  }

  public static final class styleable {
    public static int[] BarcodeScannerView = new int[] { 0x7f040076, 0x7f040077, 0x7f040078, 0x7f04007b, 0x7f040157, 0x7f0401df, 0x7f040272, 0x7f040273, 0x7f0402dd, 0x7f0403af, 0x7f0403cd, 0x7f0403f0 };
    public static int BarcodeScannerView_borderAlpha = 0;
    public static int BarcodeScannerView_borderColor = 1;
    public static int BarcodeScannerView_borderLength = 2;
    public static int BarcodeScannerView_borderWidth = 3;
    public static int BarcodeScannerView_cornerRadius = 4;
    public static int BarcodeScannerView_finderOffset = 5;
    public static int BarcodeScannerView_laserColor = 6;
    public static int BarcodeScannerView_laserEnabled = 7;
    public static int BarcodeScannerView_maskColor = 8;
    public static int BarcodeScannerView_roundedCorner = 9;
    public static int BarcodeScannerView_shouldScaleToFill = 10;
    public static int BarcodeScannerView_squaredFinder = 11;
    
    private styleable() {}
  }
}
