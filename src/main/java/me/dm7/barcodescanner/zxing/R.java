package me.dm7.barcodescanner.zxing;

/**
 * Wrapper class for Resource Id's.
 */
public final class R {
    private R() {
	}

    public static final class attr {
        private attr() {
        }

        public static final int borderAlpha = 2130903122;
        public static final int borderColor = 2130903123;
        public static final int borderLength = 2130903124;
        public static final int borderWidth = 2130903125;
        public static final int cornerRadius = 2130903249;
        public static final int finderOffset = 2130903332;
        public static final int laserColor = 2130903410;
        public static final int laserEnabled = 2130903411;
        public static final int maskColor = 2130903446;
        public static final int roundedCorner = 2130903516;
        public static final int shouldScaleToFill = 2130903538;
        public static final int squaredFinder = 2130903559;
    }
    
    public static final class color {
        private color() {
        }

        public static final int viewfinder_border = 2131034349;
        public static final int viewfinder_laser = 2131034350;
        public static final int viewfinder_mask = 2131034351;
    }

    public static final class integer {
        private integer() {
        }

        public static final int viewfinder_border_length = 2131296278;
        public static final int viewfinder_border_width = 2131296279;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] BarcodeScannerView = {
        	2130903122, 2130903123, 2130903124, 2130903125, 
        	2130903249, 2130903332, 2130903410, 2130903411, 
        	2130903446, 2130903516, 2130903538, 2130903559
        };
        public static final int BarcodeScannerView_borderAlpha = 0x0;
        public static final int BarcodeScannerView_borderColor = 0x1;
        public static final int BarcodeScannerView_borderLength = 0x2;
        public static final int BarcodeScannerView_borderWidth = 0x3;
        public static final int BarcodeScannerView_cornerRadius = 0x4;
        public static final int BarcodeScannerView_finderOffset = 0x5;
        public static final int BarcodeScannerView_laserColor = 0x6;
        public static final int BarcodeScannerView_laserEnabled = 0x7;
        public static final int BarcodeScannerView_maskColor = 0x8;
        public static final int BarcodeScannerView_roundedCorner = 0x9;
        public static final int BarcodeScannerView_shouldScaleToFill = 0xa;
        public static final int BarcodeScannerView_squaredFinder = 0xb;
    }
}
