/*
 * Unit tests for the static helpers of ResizeBox, run against one Feature whose pixel box the
 * constructor pins to x 10..70 and y 30..60. Hit testing turns pointer positions near the box's
 * corners, edges and centre into a Handle, and each Handle maps to a cursor name. Each Handle
 * together with a view number maps to a Direction. updateBounds then applies a Direction and a
 * pointer Position to the feature's bounds. The bounds test chains four updates on the shared
 * feature, and each step's expected values come from the bounds read back after the step before.
 */
package nxm.sys.test.junit.libg;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.libg.Feature;
import nxm.sys.libg.ResizeBox;
import nxm.sys.test.junit.NMTestCase;

import org.junit.Test;

public class ResizeBoxTest extends NMTestCase{

    /**
     * Shared fixture built in the constructor; testUpdateBounds resizes and moves it in place, so
     * its bounds no longer match the FEAT_ constants afterwards.
     */
    private Feature feat;
    /**
     * Pixel box corners; the midpoints are derived from them: XMID = (10+70)/2 = 40 and YMID =
     * (30+60)/2 = 45.
     */
    private static final int FEAT_X1 = 10;
    private static final int FEAT_X2 = 70;
    private static final int FEAT_Y1 = 30;
    private static final int FEAT_Y2 = 60;
    private static final int FEAT_XMID = 40;
    private static final int FEAT_YMID = 45;

    public ResizeBoxTest(String methodName) {
        // Delegates with a null Midas, leaving its handling to NMTestCase.
        this(methodName, null);
    }

    public ResizeBoxTest(String methodName, Midas midas) {
        super(methodName, midas);
        int featDX = 60;
        int featDY = 30;
        // The table describes the same box as the pixel constants: centre (40,45), width 60 =
        // 70-10 and height 30 = 60-30.
        Table featTable = new Table("{NAME=TEST,X="+FEAT_XMID+",Y="+FEAT_YMID+",DX="+featDX+",DY="+featDY+"}");
        feat = new Feature(featTable);
        // Fixes the feature's pixel location directly, so every hit test and bounds update below
        // starts from exact known coordinates.
        feat.setPixelLoc4Testing(FEAT_X1, FEAT_X2, FEAT_Y1, FEAT_Y2);
    }

    @Test
    public void testGetHandle() {
        // Each probe sits a pixel or two off an edge, corner or midpoint, for example NW at
        // (9,32), just outside the left edge and just below the top, so the asserts show how close
        // to a handle a point must be.
        assertEquals("Get Handle NW", ResizeBox.Handle.NW, ResizeBox.getHandle(feat, FEAT_X1-1, FEAT_Y1+2));
        assertEquals("Get Handle N",  ResizeBox.Handle.N , ResizeBox.getHandle(feat, FEAT_XMID+1, FEAT_Y1+2));
        assertEquals("Get Handle NE", ResizeBox.Handle.NE, ResizeBox.getHandle(feat, FEAT_X2-1, FEAT_Y1+2));
        assertEquals("Get Handle W",  ResizeBox.Handle.W , ResizeBox.getHandle(feat, FEAT_X1-1, FEAT_YMID+1));
        assertEquals("Get Handle E",  ResizeBox.Handle.E , ResizeBox.getHandle(feat, FEAT_X2-2, FEAT_YMID-1));
        assertEquals("Get Handle SW", ResizeBox.Handle.SW, ResizeBox.getHandle(feat, FEAT_X1-1, FEAT_Y2-1));
        assertEquals("Get Handle S",  ResizeBox.Handle.S , ResizeBox.getHandle(feat, FEAT_XMID+2, FEAT_Y2-1));
        assertEquals("Get Handle SE", ResizeBox.Handle.SE, ResizeBox.getHandle(feat, FEAT_X2+2, FEAT_Y2-1));
        // MOVE is hit at (38,43), two pixels from the centre on each axis, while NONE is returned
        // at (37,42), three pixels off, so these two lines pin the size of the centre grab area.
        assertEquals("Get Handle MOVE",  ResizeBox.Handle.MOVE , ResizeBox.getHandle(feat, FEAT_XMID-2, FEAT_YMID-2));
        assertEquals("Get Handle NONE",  ResizeBox.Handle.NONE , ResizeBox.getHandle(feat, FEAT_XMID-3, FEAT_YMID-3));
    }

    @Test
    public void testCursorFromHandle() {
        // Cursor names are the handle name plus "Resize" for the eight edge and corner handles,
        // "MOVE" for MOVE, and "Default" for NONE.
        assertEquals("Get cursor NWResize", "NWResize", ResizeBox.cursorFromHandle(ResizeBox.Handle.NW));
        assertEquals("Get cursor NResize",  "NResize" , ResizeBox.cursorFromHandle(ResizeBox.Handle.N ));
        assertEquals("Get cursor NEResize", "NEResize", ResizeBox.cursorFromHandle(ResizeBox.Handle.NE));
        assertEquals("Get cursor WResize",  "WResize" , ResizeBox.cursorFromHandle(ResizeBox.Handle.W ));
        assertEquals("Get cursor EResize",  "EResize" , ResizeBox.cursorFromHandle(ResizeBox.Handle.E ));
        assertEquals("Get cursor SWResize", "SWResize", ResizeBox.cursorFromHandle(ResizeBox.Handle.SW));
        assertEquals("Get cursor SResize",  "SResize" , ResizeBox.cursorFromHandle(ResizeBox.Handle.S ));
        assertEquals("Get cursor SEResize", "SEResize", ResizeBox.cursorFromHandle(ResizeBox.Handle.SE));
        assertEquals("Get cursor MOVE", "MOVE", ResizeBox.cursorFromHandle(ResizeBox.Handle.MOVE));
        assertEquals("Get cursor Default",  "Default" , ResizeBox.cursorFromHandle(ResizeBox.Handle.NONE));
    }

    /**
     * View names indexed by view number minus one; they are used only to label assertion messages,
     * since ResizeBox receives the numeric view.
     */
    private static final String[] views = ("YX,iYX,YiX,iYiX,"+
                                           "XY,iXY,XiY,iXiY,"+
                                           "XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,"+
                                           "3DGraph").split(",");
    /**
     * Each expected-direction array holds one row per supported view, in ascending view-number
     * order, so row e is the e-th view that passes isSupportedView rather than views[e].
     */
    private static final ResizeBox.Direction[] expDirNWHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.NEGXY   ,
            ResizeBox.Direction.POSXY   ,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.NEGXY   ,
            ResizeBox.Direction.POSXY   ,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.NEGXPOSY,
    };
    /**
     * In rows four to seven the N and S handles expect X directions, and the W and E arrays expect
     * Y directions, so those four views swap the screen axes relative to rows zero to three.
     */
    private static final ResizeBox.Direction[] expDirNHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.POSY,
    };
    private static final ResizeBox.Direction[] expDirNEHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.POSXY   ,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.NEGXY   ,
            ResizeBox.Direction.POSXY,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.NEGXY   ,
            ResizeBox.Direction.POSXY,
            ResizeBox.Direction.POSXY,
    };
    private static final ResizeBox.Direction[] expDirWHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.NEGX,
    };
    private static final ResizeBox.Direction[] expDirEHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.POSX,
    };
    private static final ResizeBox.Direction[] expDirSWHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.NEGXY   ,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.POSXY   ,
            ResizeBox.Direction.NEGXY,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.POSXY   ,
            ResizeBox.Direction.NEGXY,
            ResizeBox.Direction.NEGXY,
    };
    private static final ResizeBox.Direction[] expDirSHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.POSY,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.NEGX,
            ResizeBox.Direction.POSX,
            ResizeBox.Direction.NEGY,
            ResizeBox.Direction.NEGY,
    };
    private static final ResizeBox.Direction[] expDirSEHandle = new ResizeBox.Direction[] {
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.POSXY   ,
            ResizeBox.Direction.NEGXY   ,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.NEGXPOSY,
            ResizeBox.Direction.POSXY   ,
            ResizeBox.Direction.NEGXY   ,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.POSXNEGY,
            ResizeBox.Direction.POSXNEGY,
    };
    /**
     * MOVE and NONE are expected to map to the same Direction for every supported view, so no
     * per-view array is needed.
     */
    private static final ResizeBox.Direction   expDirMOVEHandle = ResizeBox.Direction.MOVE;
    private static final ResizeBox.Direction   expDirNONEHandle = ResizeBox.Direction.NONE;

    @Test
    public void testDirectionFromHandleView() {

        int e = 0;
        String msgStart = "Direction from ";
        String msgEnd = " Handle and view ";
        // View numbers start at 1 and run through all fifteen names. Unsupported views are
        // skipped, and the ten-row arrays mean at most ten views may pass isSupportedView before
        // indexing runs past their end.
        for (int view = 1; view <= views.length; view++) {
            if (!ResizeBox.isSupportedView(view))
                continue;

            String viewName = views[view-1];
            assertEquals(msgStart+"NW"+msgEnd+viewName, expDirNWHandle[e], ResizeBox.directionFromHandleView(ResizeBox.Handle.NW, view));
            assertEquals(msgStart+"N"+msgEnd+viewName, expDirNHandle [e], ResizeBox.directionFromHandleView(ResizeBox.Handle.N , view));
            assertEquals(msgStart+"NE"+msgEnd+viewName, expDirNEHandle[e], ResizeBox.directionFromHandleView(ResizeBox.Handle.NE, view));
            assertEquals(msgStart+"W"+msgEnd+viewName, expDirWHandle [e], ResizeBox.directionFromHandleView(ResizeBox.Handle.W , view));
            assertEquals(msgStart+"E"+msgEnd+viewName, expDirEHandle [e], ResizeBox.directionFromHandleView(ResizeBox.Handle.E , view));
            assertEquals(msgStart+"SW"+msgEnd+viewName, expDirSWHandle[e], ResizeBox.directionFromHandleView(ResizeBox.Handle.SW, view));
            assertEquals(msgStart+"S"+msgEnd+viewName, expDirSHandle [e], ResizeBox.directionFromHandleView(ResizeBox.Handle.S , view));
            assertEquals(msgStart+"SE"+msgEnd+viewName, expDirSEHandle[e], ResizeBox.directionFromHandleView(ResizeBox.Handle.SE, view));
            assertEquals(msgStart+"MOVE"+msgEnd+viewName, expDirMOVEHandle, ResizeBox.directionFromHandleView(ResizeBox.Handle.MOVE, view));
            assertEquals(msgStart+"NONE"+msgEnd+viewName, expDirNONEHandle, ResizeBox.directionFromHandleView(ResizeBox.Handle.NONE, view));

            // Advanced only after a supported view, which keeps e aligned with the rows of the
            // expected arrays.
            e++;
        }
    }

    @Test
    public void testUpdateBounds() {
        Feature featResize = new Feature(feat.toTable());
        featResize.setPixelLoc4Testing(FEAT_X1, FEAT_X2, FEAT_Y1, FEAT_Y2);

        int inc = 10;
        int resizeX1, resizeX2, resizeY1, resizeY2;
        int resizeXMid, resizeYMid;
        Position pos = new Position();

        // Starting box x 10..70, y 30..60. Dragging POSXY to (80,70) moves only the max edges,
        // giving x 10..80, y 30..70.
        pos.setCar(FEAT_X2+inc, FEAT_Y2+inc, 0);
        ResizeBox.updateBounds(feat, ResizeBox.Direction.POSXY, pos);

        // Java evaluates the expected argument before the assignment in the actual argument, so
        // each assert compares against the previous bound and then records the new one for the
        // next step.
        assertEquals("Update bounds POSXY XMin.", FEAT_X1, resizeX1 = (int)feat.getXMin());
        assertEquals("Update bounds POSXY XMax.", FEAT_X2+inc, resizeX2 = (int)feat.getXMax());
        assertEquals("Update bounds POSXY YMin.", FEAT_Y1, resizeY1 = (int)feat.getYMin());
        assertEquals("Update bounds POSXY YMax.", FEAT_Y2+inc, resizeY2 = (int)feat.getYMax());

        // After the first step the midpoints are (10+80)/2 = 45 and (30+70)/2 = 50.
        resizeXMid = (resizeX2+resizeX1)/2;
        resizeYMid = (resizeY2+resizeY1)/2;

        // POSY to (35,60) changes only YMax, to 60, even though the pointer's x differs from the
        // box edges: the box becomes x 10..80, y 30..60.
        pos.setCar(resizeXMid-inc, resizeY2-inc, 0);
        ResizeBox.updateBounds(feat, ResizeBox.Direction.POSY, pos);

        assertEquals("Update bounds POSY XMin.", resizeX1, resizeX1 = (int)feat.getXMin());
        assertEquals("Update bounds POSY XMax.", resizeX2, resizeX2 = (int)feat.getXMax());
        assertEquals("Update bounds POSY YMin.", resizeY1, resizeY1 = (int)feat.getYMin());
        assertEquals("Update bounds POSY YMax.", resizeY2-inc, resizeY2 = (int)feat.getYMax());

        resizeXMid = (resizeX2+resizeX1)/2;
        resizeYMid = (resizeY2+resizeY1)/2;

        // POSXNEGY to (90,40) sets XMax to 90 and YMin to 40 while XMin and YMax stay put, giving
        // x 10..90, y 40..60 with midpoints (50,50).
        pos.setCar(resizeX2+inc, resizeY1+inc, 0);
        ResizeBox.updateBounds(feat, ResizeBox.Direction.POSXNEGY, pos);

        assertEquals("Update bounds POSXNEGY XMin.", resizeX1, resizeX1 = (int)feat.getXMin());
        assertEquals("Update bounds POSXNEGY XMax.", resizeX2+inc, resizeX2 = (int)feat.getXMax());
        assertEquals("Update bounds POSXNEGY YMin.", resizeY1+inc, resizeY1 = (int)feat.getYMin());
        assertEquals("Update bounds POSXNEGY YMax.", resizeY2, resizeY2 = (int)feat.getYMax());

        resizeXMid = (resizeX2+resizeX1)/2;
        resizeYMid = (resizeY2+resizeY1)/2;

        // MOVE to (40,60), ten pixels left of and above the centre (50,50), is expected to
        // translate the whole box by (-10,+10) without changing its size.
        pos.setCar(resizeXMid-inc, resizeYMid+inc, 0);
        ResizeBox.updateBounds(feat, ResizeBox.Direction.MOVE, pos);

        // Expected result of the move: x 0..80, y 50..70, the same 80 by 20 box centred on the
        // pointer.
        assertEquals("Update bounds MOVE XMin.", resizeX1-inc, resizeX1 = (int)feat.getXMin());
        assertEquals("Update bounds MOVE XMax.", resizeX2-inc, resizeX2 = (int)feat.getXMax());
        assertEquals("Update bounds MOVE YMin.", resizeY1+inc, resizeY1 = (int)feat.getYMin());
        assertEquals("Update bounds MOVE YMax.", resizeY2+inc, resizeY2 = (int)feat.getYMax());

    }


}
