/*
 * Loads bone-based models and their per-hero animation frames from packed resource archives,
 * animates them with a fixed-point frame clock, and draws them as filled triangles, dotted
 * outlines and joint circles through Nokia DirectGraphics. A model's bone table (modelData) is
 * read once by loadModel, which derives a vector-selector table, a depth-sorted draw order and an
 * attachment count from it; the keyframes come separately from loadFrames and are picked with
 * setFrame. Each paint draws particle slots 0-63, renders the model, spawns particles on its
 * vertices, then draws slots 64-95. The vertex, matrix and particle buffers are static and shared
 * by every instance, so renderModel or drawModelStatic overwrites what the previous render left
 * and emitParticles samples whatever render ran last. setResourcePath must be called before any
 * loadShorts or loadBytes call, and loadFrames before setFrame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class CommandHandler
{
    /**
     * Indexed by the hero argument of loadFrames to build the archive name and the frame entry
     * names, so hero must be 0 to 3.
     */
    static final String heroLetters[] = {"F", "H", "I", "T"};
    /**
     * Particle colours, selected by SLOT_F; spawnParticle picks indices 0-7, 8-15, 16-23 or 24-31
     * depending on type and player form.
     */
    final static int colorTable[] = {-43775, -22527, -31642, -24302, -46033, -46055, -59368, -59882, -16689665, -16668417,
        -13204225, -15556097, -13677313, -15119105, -15197953, -15329537, -14540254, -15658735, -14277082, -6776680,
        -14145496, -12566464, -13092792, -13619152, -985839, -5265391, -32431, -3178159, -1007, -5243887, -5244911,
        -4196847, -12517536, -294045, -239728};
    /**
     * Capacity of polyX/polyY, so no polygon record may list more than 40 vertex indices.
     */
    final static int polyC = 40;
    /**
     * Starting size of type 0 particles, before it is multiplied by Level.worldScale at draw time.
     */
    static int particleSize = 18;
    /**
     * Added straight to a type 0 particle's Y position, not its velocity, on each update outside
     * level 1.
     */
    static int particleGravity = 5120;
    /**
     * Added to a type 0 particle's size on each update outside level 1; with 18 and -3 the stored
     * size reaches 0 after six updates.
     */
    static int particleShrink = -3;
    /**
     * When true and Level.pendingState is -1, each polygon record carries one extra short after
     * its colour, which both draw methods skip; the constructor clears it.
     */
    private static boolean isS60Version1 = true;
    /**
     * Keyframe sets indexed by animation / 4; a slot is null when the archive had no entry for
     * that number.
     */
    private static short frames[][];
    private static int frameCount;
    protected static String resourceBase;
    /**
     * Shared Graphics used by updateParticles; paint replaces it with the Graphics it is given.
     */
    static Graphics graphics;
    /**
     * Number of transformed vertices currently in pointsX/pointsY; emitParticles samples indices
     * below it.
     */
    private static int pointCount;
    // particles: 96 slots of 8 ints each
    final static int particleBCount = 96;
    /**
     * Total ints in particleArray: 96 slots times 8 fields gives 768.
     */
    final static int particleBOff = 8 * particleBCount;
    final static int SLOT_A = 0; // type, -1 when the slot is free
    final static int SLOT_B = 1; // X position
    final static int SLOT_C = 2; // Y position
    final static int SLOT_D = 3; // velocity X
    final static int SLOT_E = 4; // velocity Y
    final static int SLOT_F = 5; // color index
    final static int SLOT_G = 6; // size
    final static int SLOT_H = 7; // remaining lifetime
    static int particleArray[] = new int[particleBOff];
    /**
     * Counts spawns; its low four bits decide which of the two slot cursors spawnParticle
     * advances.
     */
    private static int particleBTimer;
    private static int particleB;
    private static int particleSeq;
    /**
     * Incremented on every successful spawn and decremented when a slot is freed in
     * updateParticles.
     */
    private static int particleCount;
    static boolean particlesReady = false;
    /**
     * Holds the untransformed, then in-place transformed, vertices of every bone of one render, so
     * a model's vertex total must stay within 260.
     */
    private static int pointsX[] = new int[260];
    private static int pointsY[] = new int[260];
    private static int polyX[] = new int[polyC];
    private static int polyY[] = new int[polyC];
    /**
     * One 2x2 matrix (4 ints) per bone, so at most 22 bones; pointsBase below has the same limit.
     */
    private static int matrix[] = new int[88];
    private static int pointsBase[] = new int[22];
    /**
     * Per bone an x/y position relative to the model origin in fixed-point units, followed by
     * attachCount bone end points written during drawPolygons.
     */
    private int pointCopy[];
    /**
     * Starts with one record offset per bone; modelData[0] is both the bone count and the offset
     * of bone 0's record, which sits right after the table. Record fields: +0 vector selector, +1
     * hierarchy parent (255 for none), +2 length, +3 joint size, +4 joint colour, +5 end size, +6
     * end colour, +7 vertex count, +8/+9 offset from parent, then vertex pairs and polygons.
     */
    short modelData[];
    int colorOverride; // if non-zero, forces this color on all parts of the model
    static FantasticFour game;
    /**
     * Bit 1 fills triangles and circles, bit 4 draws dotted outlines, bit 8 lets emitParticles
     * spawn.
     */
    int flags;
    Actor actor;
    /**
     * Direction the frame clock runs; resetFrameTime clears it to play backwards from the end.
     */
    boolean forward;
    boolean looping;
    private boolean mirrored;
    /**
     * Number of bones whose record +5 (end size) is non-zero, which is how many end points
     * drawPolygons appends to pointCopy.
     */
    private int attachCount;
    private int boneCount;
    /**
     * Bone indices sorted by hierarchy depth; renderModel places drawOrder[0] at the frame's root
     * position and every later bone relative to its parent.
     */
    private int drawOrder[];
    /**
     * Per bone the value at record +0, used by renderModel to choose which of the frame's
     * direction vectors builds that bone's matrix.
     */
    private int parentIndex[];
    /**
     * Animation time where each keyframe spans 66 units, so animTime / 66 is the keyframe index.
     */
    int frameTime;
    /**
     * Playback rate with 1024 as normal speed; 512 advances the clock at half the frame delta.
     */
    int speed;
    /**
     * Model scale with 1024 as 1.0, combined with Level.worldScale in renderModel.
     */
    public int scale;
    /**
     * Layout: [0] keyframe count, [1] bone count, then keyframes x bones direction vectors (x,y),
     * then one root position (x,y) per keyframe.
     */
    short[] currentFrame;
    /**
     * Cursor for end points written into pointCopy during one render; renderModel resets it before
     * drawing bones.
     */
    private int attachIndex;
    private int attachArray[];
    int frameIndex;

    /**
     * The owner and Graphics are stored in static fields shared by every instance, and particles
     * are set up only on the first construction because initParticles checks particlesReady.
     */
    public CommandHandler(FantasticFour owner)
    {
        game = owner;
        graphics = Level.graphics;
        isS60Version1 = false;
        initParticles();
    }

    /**
     * Drops the per-model tables; the instance cannot render again until loadModel rebuilds them.
     */
    public final void release()
    {
        modelData = null;
        drawOrder = null;
        parentIndex = null;
        pointCopy = null;
        attachArray = null;
    }

    /**
     * Reads the bone table and resets speed, scale, direction and colour override. If the entry is
     * missing, loadShorts returns null and reading the bone count throws NullPointerException.
     */
    final void loadModel(String path, String animList, int hero)
    {
        modelData = loadShorts(path);
        speed = 1024;
        boneCount = modelData[0];
        forward = true;
        colorOverride = 0;
        buildParents();
        buildDrawOrder();
        buildAttachments();
        // Sized after buildAttachments because it needs attachCount: two ints per bone plus two
        // per end point.
        pointCopy = new int[(boneCount + attachCount) * 2];
        scale = 1024;
    }

    /**
     * Selects a keyframe set without touching frameTime. animation / 4 must be below 17; for
     * example animation 9 picks set 2, and a null set falls back to set 0.
     */
    final void setFrame(int animation, boolean isLooping)
    {
        this.frameIndex = animation / 4;
        currentFrame = frames[this.frameIndex];
        if(currentFrame == null)
        {
            currentFrame = frames[0];
            this.frameIndex = 0;
        }
        this.looping = isLooping;
    }

    /**
     * Jumps to the end of the animation and switches to backward play; the jump only happens once,
     * while forward is still true. With 12 keyframes frameTime becomes 792.
     */
    final void resetFrameTime()
    {
        if(forward)
        {
            frameTime = currentFrame[0] * 66;
        }
        forward = false;
    }

    static final void setResourcePath(String path)
    {
        resourceBase = path;
    }

    /**
     * Opens the archive named by resourceBase, skips its two header ints, then reads hash/length
     * pairs, skipping each entry's data until the hash of "/" + fullPath matches. The returned
     * stream sits just before the matched entry's length int, and the caller must close it. The
     * first entry with a matching hash wins. If no entry matches, readInt hits end of stream, the
     * stream is closed and the IOException is rethrown.
     */
    public static final DataInputStream openEntry(String fullPath)
    throws IOException
    {
        int targetHash = ("/" + fullPath).hashCode();
        InputStream is = ((resourceBase.getClass()).getResourceAsStream(resourceBase));
        DataInputStream dis = new DataInputStream(is);
        try
        {
            dis.readInt();
            dis.readInt();
            // entries are stored as name hash, length, data
            while(dis.readInt() != targetHash)
            {
                dis.skipBytes(dis.readInt());
            }
        }
        catch(IOException e)
        {
            close(dis);
            throw e;
        }

        return dis;
    }

    /**
     * Expects the stream just after an entry hash. The 4 skipped bytes are the entry length, and a
     * negative bone count is used as its absolute value. For example, 10 keyframes and 12 bones
     * give 240 vector shorts + 2 + 20 root shorts, so 262.
     */
    public static final short[] readModel(String modelPath, DataInputStream dataStream)
    throws IOException
    {
        dataStream.skip(4);
        short frameTotal = dataStream.readShort();
        short bones = dataStream.readShort();
        if(bones < 0)
        {
            bones = (short)-bones;
        }
        short shortBuffer[];
        // Must match the currentFrame layout that renderModel indexes: header, rotation vectors,
        // then root positions.
        shortBuffer = new short[(frameTotal * bones) * 2 + 2 + frameTotal * 2];
        shortBuffer[0] = frameTotal;
        shortBuffer[1] = bones;
        int outIndex = 2;
        // Copies everything after the two header shorts; outIndex and i advance together from 2.
        for(int i = outIndex; i < shortBuffer.length; i++)
        {
            shortBuffer[outIndex++] = dataStream.readShort();
        }

        return shortBuffer;
    }

    /**
     * The entry length is in bytes, so 200 bytes become 100 shorts. On IOException the result is
     * null, or, if the failure comes after allocation, an array whose unread tail stays zero.
     */
    public static final short[] loadShorts(String fileName)
    {
        short xbuffer[] = null;
        DataInputStream dataStream = null;
        try
        {
            dataStream = openEntry(fileName + ".bin");
            int stub = dataStream.readInt();
            xbuffer = new short[stub >> 1];
            for(int j = 0; j < xbuffer.length; j++)
            {
                xbuffer[j] = dataStream.readShort();
            }
        }
        catch(IOException _ex) { }
        finally
        {
            close(dataStream);
        }
        return xbuffer;
    }

    /**
     * Same as loadShorts but the length int is the byte count itself; it returns null or a partly
     * filled array on IOException.
     */
    public static final byte[] loadBytes(String fileName)
    {
        byte xbuffer[] = null;
        DataInputStream dataStream = null;
        try
        {
            dataStream = openEntry(fileName + ".bin");
            int len = dataStream.readInt();
            xbuffer = new byte[len];
            for(int i = 0; i < xbuffer.length; i++)
            {
                xbuffer[i] = dataStream.readByte();
            }
        }
        catch(IOException _ex) { }
        finally
        {
            close(dataStream);
        }
        return xbuffer;
    }

    public final void buildParents()
    {
        parentIndex = new int[boneCount];
        for(int r = 0; r < boneCount; r++)
        {
            short record = modelData[r];
            // Reads field +0 of each bone's record, so this table holds vector selectors rather
            // than the hierarchy links read from +1.
            parentIndex[r] = modelData[record + 0];
        }
    }

    /*
    * Orders the bones by their depth in the hierarchy, roots first.
    */
    public final void buildDrawOrder()
    {
        // Depth is found by following field +1 upward until the 255 sentinel; bones of equal depth
        // keep index order. For example, parents 255, 0, 1, 0 give depths 0, 1, 2, 1 and draw
        // order 0, 1, 3, 2.
        int depths[] = new int[boneCount];
        for(int i = 0; i < boneCount; i++)
        {
            short currentParent;
            short record = modelData[i];
            // The field is a short, so 255 stays 255 and has to be turned into -1 for the walk
            // loop to stop.
            if((currentParent = modelData[record + 1]) == 255)
            {
                currentParent = -1;
            }
            depths[i] = 0;
            while(currentParent != -1)
            {
                depths[i]++;
                record = modelData[currentParent];
                if((currentParent = modelData[record + 1]) == 255)
                {
                    currentParent = -1;
                }
            }
        }

        int orderCount = 0;
        int depth = 0;
        drawOrder = new int[boneCount];
        do
        {
            // One pass per depth level collects the bones at that depth; passes continue until
            // every bone has been placed.
            for(int j = 0; j < boneCount; j++)
            {
                if(depths[j] == depth)
                {
                    drawOrder[orderCount++] = j;
                }
            }
            depth++;
        } while(orderCount < boneCount);
    }

    /**
     * Collects, in index order, the bones with a non-zero end size (field +5); drawPolygons writes
     * end points in the same order because it also walks bones by index.
     */
    private void buildAttachments()
    {
        attachCount = 0;
        for(int i = 0; i < boneCount; i++)
        {
            short record = modelData[i];
            if(modelData[record + 5] != 0)
            {
                attachCount++;
            }
        }

        if(attachCount != 0)
        {
            attachArray = new int[attachCount];
            attachIndex = 0;
            for(int k = 0; k < boneCount; k++)
            {
                short record = modelData[k];
                if(modelData[record + 5] != 0)
                {
                    attachArray[attachIndex++] = k;
                }
            }
        }
    }

    /**
     * Opens the hero's own ".cat" archive directly rather than through resourceBase, and reads
     * keyframe sets 0-16. The entries must appear in ascending frame-number order.
     */
    public static final void loadFrames(String animList,
    int hero)
    {
        DataInputStream dataStream = null;
        try
        {
            // hero outside 0-3 throws ArrayIndexOutOfBoundsException, which the IOException
            // handler does not catch.
            String frameSet = "/Xmen" + heroLetters[hero] + ".cat";
            InputStream inputStream = frameSet.getClass().getResourceAsStream(frameSet);
            dataStream = new DataInputStream(inputStream);
            dataStream.readInt();
            dataStream.readInt();
            frames = new short[17][];
            frameCount = 0;
            int currentHash = 0;
            for(int frameNumber = 0; frameNumber < 17; frameNumber++)
            {
                String frameName;
                if(frameNumber < 10)
                {
                    // Names look like "H_05" or "H_12" for hero index 1.
                    frameName = heroLetters[hero] + "_0" + Integer.toString(frameNumber);
                }
                else
                {
                    frameName = heroLetters[hero] + "_" + Integer.toString(frameNumber);
                }
                String fullFrameName = "/" + frameName + ".bin";
                int frameHash = fullFrameName.hashCode();
                // A hash that did not match is kept and compared with the next frame number, so
                // one read hash can cover several skipped numbers.
                if(currentHash == 0)
                {
                    currentHash = dataStream.readInt();
                }
                // For example, entries _00, _01, _03 fill slots 0, 1 and 3: slot 2 compares _03's
                // hash with _02, stores null, and slot 3 then matches the same hash.
                if(frameHash == currentHash)
                {
                    frames[frameNumber] = readModel(frameName, dataStream);
                    currentHash = 0;
                }
                else
                {
                    // After an IOException the loop stops, so later slots stay null from the
                    // allocation.
                    frames[frameNumber] = null;
                }
                frameCount++;
            }
        }
        catch(IOException _ex) { }
        finally
        {
            close(dataStream);
        }
    }

    /**
     * Accepts null and ignores close failures, so it can be called from finally blocks whether or
     * not the open succeeded.
     */
    static final void close(InputStream stream)
    {
        try
        {
            if(stream != null)
            {
                stream.close();
            }
        }
        catch(IOException _ex) { }
    }

    /**
     * Clears only the slots loadFrames visited; afterwards setFrame fails until loadFrames runs
     * again.
     */
    public static final void unloadFrames()
    {
        for(int i = 0; i < frameCount; i++)
        {
            frames[i] = null;
        }

        frames = null;
    }

    /**
     * Returns true when the clock wrapped or clamped at either end, and also when no frame is
     * selected.
     */
    public final boolean updateFrame()
    {
        if(currentFrame == null)
        {
            return true;
        }
        boolean accB = false;
        // The delta is scaled by speed in 1/1024 steps; for example, delta 50 at speed 512 adds
        // 25.
        int temp = (FantasticFour.frameTimeDelta * speed) >> 10;
        frameTime += forward ? temp : -temp;
        short frameTotal = currentFrame[0];
        // The animation length is keyframes x 66; 10 keyframes give 660.
        if(frameTime >= frameTotal * 66)
        {
            if(looping)
            {
                frameTime -= frameTotal * 66;
            }
            else
            {
                // Non-looping play holds on the last valid time, 659 for 10 keyframes.
                frameTime = frameTotal * 66 - 1;
            }
            accB = true;
            // One subtraction cannot bring back a step longer than a whole cycle: 1400 with length
            // 660 becomes 740, which is still too far, so it restarts at 0.
            if(frameTime >= frameTotal * 66)
            {
                frameTime = 0;
            }
        }
        else if(frameTime < 0)
        {
            // Running forward below 0 can only come from a negative speed or delta; that case
            // wraps. Backward play clamps at 0 even when looping.
            if(forward)
            {
                frameTime += frameTotal * 66;
            }
            else
            {
                frameTime = 0;
            }
            accB = true;
        }
        return accB;
    }

    /**
     * Mirroring comes from actor.params[2] == 1.
     */
    final void paint(Graphics paintParam)
    {
        graphics = paintParam;
        mirrored = actor.params[2] == 1;
        // Slots 0-63 are drawn before the model and 64-95 after it, so the second range appears on
        // top.
        updateParticles(0, 64);
        renderModel(paintParam, 0, frameTime, actor.x, actor.y, mirrored, false);
        emitParticles();
        updateParticles(64, particleBCount);
    }

    /*
    * Draws the animated stick-figure model at the given world position.
    */
    public final void renderModel(Graphics graphics, int unused_layer, int animTime, int modelSpriteX, int modelSpriteY, boolean mirrored, boolean unused_axis)
    {
        // With no frame selected nothing is drawn, and pointCount and the vertex buffers keep the
        // previous render's values.
        if(currentFrame == null)
        {
            return;
        }
        // Positions are fixed-point with 10 fractional bits, so the >> 10 steps below give pixels.
        if((animTime >> 10) > currentFrame[0])
        {
            throw new ArrayIndexOutOfBoundsException("Specified frame for render_model is beyond the duration of the animation");
        }
        modelSpriteX = Level.toScreenX(modelSpriteX);
        modelSpriteY = Level.toScreenY(modelSpriteY);
        // Culling margins: a quarter of the centre offset on the left, right and top, and a full
        // screen height below.
        int pixelX = modelSpriteX >> 10;
        int pixelY = modelSpriteY >> 10;
        // skip models that are well outside the screen
        if(pixelX < 0 - (FantasticFour.centerX >> 2) || pixelX > FantasticFour.screenWidth + (FantasticFour.centerX >> 2) || pixelY < 0 - (FantasticFour.centerY >> 2) || pixelY > FantasticFour.screenHeight + FantasticFour.screenHeight)
        {
            return;
        }
        // Model scale times world scale in 1/1024 steps; 1024 and 512 give 512, which is half
        // size.
        int actualScale = (scale * Level.worldScale) >> 10;
        // Start of keyframe k's vectors: with 12 bones and animTime 200, k is 3, so the offset is
        // 2 + 72 = 74.
        int rotationOffset = 2 * (boneCount * (animTime / 66)) + 2;
        int rotationLength = 2 * boneCount;
        int modelDataArrayIndex = 0;
        int boneIndex = 0;
        // one scaled 2x2 matrix per bone, built from the frame's direction vectors
        for(int i = rotationOffset; i < rotationOffset + rotationLength; i += 2)
        {
            // Each bone reads the vector its selector (field +0) names, not necessarily its own
            // index.
            int vectorIndex = rotationOffset + parentIndex[boneIndex] * 2;
            matrix[modelDataArrayIndex + 0] = currentFrame[vectorIndex + 0] * actualScale >> 10;
            matrix[modelDataArrayIndex + 1] = currentFrame[vectorIndex + 1] * actualScale >> 10;
            matrix[modelDataArrayIndex + 2] = -(currentFrame[vectorIndex + 1] * actualScale >> 10);
            matrix[modelDataArrayIndex + 3] = currentFrame[vectorIndex + 0] * actualScale >> 10;
            // Negating entries 0 and 2 flips the x result of every transform built from this
            // matrix, which mirrors the model horizontally.
            if(mirrored)
            {
                matrix[modelDataArrayIndex + 0] = -(matrix[modelDataArrayIndex + 0]);
                matrix[modelDataArrayIndex + 2] = -(matrix[modelDataArrayIndex + 2]);
            }
            modelDataArrayIndex += 4;
            boneIndex++;
        }

        // root position of the current frame, stored after all rotation data
        int rootOffset = currentFrame[0] * boneCount * 2 + 2;
        // Root positions follow all keyframes' vectors, two shorts per keyframe.
        int rootIndex = rootOffset + 2 * (animTime / 66);
        // Y is negated because the data's y axis points the opposite way to the screen's.
        pointCopy[drawOrder[0] * 2 + 0] = (mirrored ? -currentFrame[rootIndex + 0] : currentFrame[rootIndex + 0]) * actualScale >> 10;
        pointCopy[drawOrder[0] * 2 + 1] = -currentFrame[rootIndex + 1] * actualScale >> 10;
        // Shifting by 3 puts the root in the same units as the vertices, which drawPolygons also
        // shifts left by 3.
        pointCopy[drawOrder[0] * 2 + 0] <<= 3;
        pointCopy[drawOrder[0] * 2 + 1] <<= 3;

        // Depth order guarantees each parent's position is computed before its children. Any bone
        // after drawOrder[0] needs a real parent, because 255 would index past matrix.
        for(int offset = 1; offset < boneCount; offset++)
        {
            short parent = modelData[modelData[drawOrder[offset]] + 1];
            computePoint(graphics, drawOrder[offset], parent, mirrored);
        }

        // Bones are drawn in index order, so pointsBase of a lower-numbered bone is already set
        // when a later bone refers to its vertices.
        pointCount = 0;
        attachIndex = 0;
        for(int bone = 0; bone < boneCount; bone++)
        {
            drawPolygons(graphics, actualScale, mirrored, modelData, bone, modelSpriteX, modelSpriteY);
        }
    }

    /**
     * Rotates the bone's stored offset (fields +8/+9) by its parent's matrix and adds the parent's
     * position, placing the bone's origin in pointCopy.
     */
    final void computePoint(Graphics g, int bone, int parent, boolean mirrorX)
    {
        int offsetX = modelData[modelData[bone] + 8] << 10;
        int offsetY = modelData[modelData[bone] + 9] << 10;
        // Entries 1 and 3 are negated to turn the data's y axis into screen y, the same way
        // drawPolygons reads the matrix.
        int tempMatrixA = matrix[parent * 4 + 0];
        int tempMatrixB = -matrix[parent * 4 + 1];
        int tempMatrixC = matrix[parent * 4 + 2];
        int tempMatrixD = -matrix[parent * 4 + 3];
        pointCopy[bone * 2 + 0] = (offsetX * tempMatrixA >> 10) + (offsetY * tempMatrixC >> 10);
        pointCopy[bone * 2 + 1] = (offsetX * tempMatrixB >> 10) + (offsetY * tempMatrixD >> 10);
        pointCopy[bone * 2 + 0] += pointCopy[parent * 2 + 0];
        pointCopy[bone * 2 + 1] += pointCopy[parent * 2 + 1];
    }

    /**
     * Expands a 5-5-5 colour into 8-bit channels with the alpha byte set; 0x7FFF becomes
     * 0xFFF8F8F8.
     */
    private static int toRgb(short color15)
    {
        return ((color15 & 31744) << 9) + ((color15 & 992) << 6) + ((color15 & 31) << 3) - 16777216;
    }

    /**
    * Transforms and draws the vertices, polygons and joint circles of one bone.
    */
    public final void drawPolygons(Graphics graphics, int pixelScale, boolean mirrored, short modelData[], int bone, int screenX, int screenY)
    {
        // A zero scale draws nothing and leaves pointCount unchanged.
        if(pixelScale == 0)
        {
            return;
        }
        // flags is copied here and written back at the end of the method.
        int renderFlags = flags;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int modelDataIdx = modelData[bone];
        short boneLength = modelData[modelDataIdx + 2];
        short jointSize = modelData[modelDataIdx + 3];
        short endSize = modelData[modelDataIdx + 5];
        int jointColor = toRgb(modelData[modelDataIdx + 4]);
        int endColor = toRgb(modelData[modelDataIdx + 6]);
        short totalVertices = modelData[modelDataIdx + 7];
        modelDataIdx += 10;
        // The bone's raw vertices are appended after the vertices of earlier bones; the << 3
        // matches the root and offset units.
        int currentPointIteration = pointCount;
        for(int vertexCount = 0; vertexCount < totalVertices; vertexCount++)
        {
            pointsX[currentPointIteration] = modelData[modelDataIdx++] << 3;
            pointsY[currentPointIteration] = modelData[modelDataIdx++] << 3;
            currentPointIteration++;
        }

        // The origin is the bone position plus the model's screen position, still in fixed-point.
        int originCoordinateX = pointCopy[bone * 2 + 0] + screenX;
        int originCoordinateY = pointCopy[bone * 2 + 1] + screenY;
        int originVectorA = matrix[bone * 4 + 0];
        int originVectorB = -matrix[bone * 4 + 1];
        int originVectorC = matrix[bone * 4 + 2];
        int originVectorD = -matrix[bone * 4 + 3];
        // first transformed vertex of this bone
        pointsBase[bone] = pointCount;
        for(int localinterpolation = 0; localinterpolation < totalVertices; localinterpolation++)
        {
            int xBuffer = pointsX[pointCount];
            int yBuffer = pointsY[pointCount];
            // Because + binds tighter than >>, the whole sum is shifted, giving one pixel
            // coordinate per vertex written over the raw value.
            pointsX[pointCount] = originCoordinateX + (xBuffer * originVectorA >> 10) + (yBuffer * originVectorC >> 10) >> 10;
            pointsY[pointCount] = originCoordinateY + (xBuffer * originVectorB >> 10) + (yBuffer * originVectorD >> 10) >> 10;
            pointCount++;
        }

        if(colorOverride != 0)
        {
            endColor = jointColor = colorOverride;
        }
        // The joint circle is centred on the bone origin, with diameter jointSize x pixelScale >>
        // 10.
        if(jointSize != 0)
        {
            int jointX = originCoordinateX >> 10;
            int jointY = originCoordinateY >> 10;
            int diameter = jointSize * pixelScale >> 10;
            if((flags & 1) != 0)
            {
                graphics.setColor(jointColor);
                graphics.fillArc(jointX - (diameter >> 1), jointY - (diameter >> 1), diameter, diameter, 0, 360);
            }
        }
        short polygons = modelData[modelDataIdx++];
        for(int o = 0; o < polygons; o++)
        {
            int polygonColor = toRgb(modelData[modelDataIdx++]);
            // Each polygon record is: colour, an optional extra short, vertex count, then vertex
            // indices.
            if(isS60Version1 && Level.pendingState == -1)
            {
                modelDataIdx++;
            }
            // The override wins. Otherwise, with Level.player.state 1, a polygon whose colour
            // converts to -524040 takes the outline colour, or black when the player form is 9.
            if(colorOverride != 0)
            {
                polygonColor = colorOverride;
            }
            else if((Level.player.state == 1) && (polygonColor == -524040))
            {
                if(Level.player.form != 9)
                {
                    polygonColor = Level.outlineColor;
                }
                else
                {
                    polygonColor = -16777216;
                }
            }
            short totalPolyDrawVertices = modelData[modelDataIdx++];
            // Non-negative indices count from this bone's first vertex.
            int currentVertexbuffer = pointsBase[bone];
            for(int drawIterationCount = 0; drawIterationCount < totalPolyDrawVertices; drawIterationCount++)
            {
                short batchIndex = modelData[modelDataIdx++];
                if(batchIndex < 0)
                {
                    // negative indices refer to a vertex of an earlier bone
                    int reference = -batchIndex;
                    // The reference holds (bone + 1) in its high byte and a vertex number in the
                    // low byte; masking with 0xff drops the high byte after the add. For example,
                    // -770 with pointsBase[2] = 40 gives (40 + 770) & 255 = 42, which is vertex 2
                    // of bone 2. Shared vertices must therefore lie within the first 256 points.
                    int sharedVertex = (pointsBase[(reference >> 8) - 1] + reference) & 0xff;
                    polyX[drawIterationCount] = pointsX[sharedVertex];
                    polyY[drawIterationCount] = pointsY[sharedVertex];
                }
                else
                {
                    int localVertexMap = batchIndex + currentVertexbuffer;
                    polyX[drawIterationCount] = pointsX[localVertexMap];
                    polyY[drawIterationCount] = pointsY[localVertexMap];
                }
            }

            // Only the first three collected vertices are filled, as one triangle, whatever the
            // polygon's vertex count.
            if((flags & 1) != 0)
            {
                directGraphics.fillTriangle(polyX[0], polyY[0], polyX[1], polyY[1], polyX[2], polyY[2], polygonColor);
            }
            // The outline uses every listed vertex and is drawn dotted, after which the stroke
            // returns to solid.
            if((flags & 4) != 0)
            {
                graphics.setColor(Level.outlineColor);
                drawPolyline(graphics, polyX, polyY, totalPolyDrawVertices, 1);
                graphics.setStrokeStyle(0);
            }
        }

        // Only bones with a non-zero end size get an end point, matching the count made in
        // buildAttachments.
        if(endSize != 0)
        {
            int rotationCoordinateX = pointCopy[bone * 2 + 0];
            int rotationCoordinateY = pointCopy[bone * 2 + 1];
            // The end lies boneLength steps along the bone's transformed y axis (matrix entries 2
            // and 3) from its origin.
            int endX = rotationCoordinateX + -originVectorC * boneLength;
            int endY = rotationCoordinateY + -originVectorD * boneLength;
            // store the bone's end point as an attachment point
            int translationMatrixbuffIndex = (boneCount + attachIndex) * 2;
            // Stored after the per-bone positions at index boneCount + attachIndex, so the end
            // points appear in the same order as attachArray.
            pointCopy[translationMatrixbuffIndex + 0] = endX;
            pointCopy[translationMatrixbuffIndex + 1] = endY;
            attachIndex++;
            int localRotationX = endX + screenX >> 10;
            int localRotationY = endY + screenY >> 10;
            int diameter = endSize * pixelScale >> 10;
            if((flags & 1) != 0)
            {
                graphics.setColor(endColor);
                graphics.fillArc(localRotationX - (diameter >> 1), localRotationY - (diameter >> 1), diameter, diameter, 0, 360);
            }
        }
        flags = renderFlags;
    }

    /**
    * Draws the first bone of a model without animation, rotated by the given angle.
    */
    public static final void drawModelStatic(Graphics paramGraphics, int modelScale, boolean mirrored, short frameData[], int startX, int startY,
    int angle, int renderFlags, int colorMode)
    {
        // Uses the same static buffers as renderModel and resets pointCount, so it replaces the
        // vertices that emitParticles would sample. It draws filled triangles only, with no joint,
        // end circles or outlines.
        if(modelScale == 0)
        {
            return;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(paramGraphics);
        // frameData[0] is the offset of the first bone's record, as in modelData.
        int modelDataIdx = frameData[0];
        short totalVertices = frameData[modelDataIdx + 7];
        modelDataIdx += 10;
        pointCount = 0;
        int index = 0;
        for(int currentVertexNumber = 0; currentVertexNumber < totalVertices; currentVertexNumber++)
        {
            pointsX[index] = frameData[modelDataIdx++] << 3;
            pointsY[index] = frameData[modelDataIdx++] << 3;
            index++;
        }

        int screenX = Level.toScreenX(startX);
        int screenY = Level.toScreenY(startY);
        // The rotation comes from the angle lookups instead of a keyframe vector.
        int cosA = Level.cosLookup(angle);
        int sinA = Level.sinLookup(angle);
        int actualScale = modelScale * Level.worldScale >> 10;
        // The transform gives x' = s(x cos + y sin) and y' = s(x sin - y cos), where s is the
        // combined scale.
        int matrixA = cosA * actualScale >> 10;
        int matrixB;
        int matrixC = matrixB = sinA * actualScale >> 10;
        int matrixD = -matrixA;
        // Negating A and B flips the contribution of each vertex's x coordinate.
        if(mirrored)
        {
            matrixA = -matrixA;
            matrixB = -matrixB;
        }
        pointsBase[0] = pointCount;
        for(int vertexNumber = 0; vertexNumber < totalVertices; vertexNumber++)
        {
            int xBuffer = pointsX[pointCount];
            int yBuffer = pointsY[pointCount];
            pointsX[pointCount] = screenX + (xBuffer * matrixA >> 10) + (yBuffer * matrixC >> 10) >> 10;
            pointsY[pointCount] = screenY + (xBuffer * matrixB >> 10) + (yBuffer * matrixD >> 10) >> 10;
            pointCount++;
        }

        short polygons = frameData[modelDataIdx++];
        for(int numPolys = 0; numPolys < polygons; numPolys++)
        {
            int polygonRgb = toRgb(frameData[modelDataIdx++]);
            // colorMode 1 paints every polygon in the same fixed colour.
            if(colorMode == 1)
            {
                polygonRgb = -65536;
            }
            // Polygon records use the same layout as in drawPolygons, including the optional extra
            // short.
            if(isS60Version1 && Level.pendingState == -1)
            {
                modelDataIdx++;
            }
            short newPolyVertexVariant = frameData[modelDataIdx++];
            int currentPolyTypeDrawVertexbuffer = pointsBase[0];
            // Indices are added straight to the bone's first vertex here; there is no cross-bone
            // reference handling.
            for(int m = 0; m < newPolyVertexVariant; m++)
            {
                int vertex = frameData[modelDataIdx++] + currentPolyTypeDrawVertexbuffer;
                polyX[m] = pointsX[vertex];
                polyY[m] = pointsY[vertex];
            }

            if((renderFlags & 1) != 0)
            {
                directGraphics.fillTriangle(polyX[0], polyY[0], polyX[1], polyY[1], polyX[2], polyY[2], polygonRgb);
            }
        }
    }

    /**
     * Runs only once, while particlesReady is false; it marks all 96 slots free, with type -1 and
     * lifetime 0, and resets the cursors.
     */
    final static void initParticles()
    {
        if(!particlesReady)
        {
            for(int slot = 0; slot < particleBCount; slot++)
            {
                particleArray[(slot * 8) + SLOT_H] = 0;
                particleArray[(slot * 8) + SLOT_A] = -1;
            }

            particleSeq = 0;
            particleB = 0;
            particleBTimer = 0;
            particleCount = 0;
            particlesReady = true;
        }
    }

    /**
     * Returns the slot's offset into particleArray (slot x 8), or -1 when a type 0 particle would
     * land on an occupied slot. Other types overwrite whatever is in the chosen slot.
     */
    public static final int spawnParticle(int particleType, int startx, int starty)
    {
        int particleOffset;
        particleBTimer++;
        // two cursors take turns picking the slot
        if((particleBTimer & 0xf) < 5)
        {
            // 5 of every 16 calls advance particleSeq and the other 11 advance particleB; both
            // wrap at 96.
            particleOffset = particleSeq++ % particleBCount;
        }
        else
        {
            particleOffset = particleB++ % particleBCount;
        }
        particleOffset = particleOffset * 8;
        // Only type 0 checks SLOT_A, which updateParticles resets to -1 once a slot's lifetime has
        // run out.
        if((particleType == 0) && (particleArray[particleOffset + SLOT_A] != -1))
        {
            return -1;
        }
        particleArray[particleOffset + SLOT_A] = particleType;
        particleArray[particleOffset + SLOT_B] = startx;
        particleArray[particleOffset + SLOT_C] = starty;

        // Type 0 has no velocity and moves only by particleGravity. Its lifetime is 7 plus (random
        // & 5), which gives 7, 8, 11 or 12.
        if(particleType == 0)
        {
            if(Level.player.form == 9)
            {
                particleArray[particleOffset + SLOT_F] = 16 + (Level.nextRandomByte() & 7);
            }
            else
            {
                particleArray[particleOffset + SLOT_F] = (Level.nextRandomByte() & 7);
            }
            particleArray[particleOffset + SLOT_E] = 0;
            particleArray[particleOffset + SLOT_D] = 0;
            particleArray[particleOffset + SLOT_G] = particleSize;
            particleArray[particleOffset + SLOT_H] = 7 + (Level.nextRandomByte() & 5);
        }
        else if(particleType == 1)
        {
            // Java's % keeps the sign of startx, so the base size ranges from 13 to 21 before
            // world scaling.
            int size = (17 + (startx % 5)) * Level.worldScale >> 10;
            // Horizontal velocity is centred on 128 and scaled by 16. Vertical velocity is the
            // negated random value times 2, because unary minus binds before the shift.
            particleArray[particleOffset + SLOT_D] = (Level.nextRandomByte() - 128) << 4;
            particleArray[particleOffset + SLOT_E] = -Level.nextRandomByte() << 1;
            particleArray[particleOffset + SLOT_F] = 8 + (Level.nextRandomByte() & 7);
            particleArray[particleOffset + SLOT_G] = size;
            // particleOffset is already multiplied by 8, so slot 5 (offset 40) gives 40 % 9 = 4
            // and a lifetime of 12.
            particleArray[particleOffset + SLOT_H] = 8 + particleOffset % 9;
        }
        else if(particleType == 2)
        {
            // Type 2 spreads wider horizontally (<< 7), has a non-negative vertical velocity (<<
            // 5), and uses colours 16-23.
            int size = (17 + (startx % 5)) * Level.worldScale >> 10;
            particleArray[particleOffset + SLOT_D] = (Level.nextRandomByte() - 128) << 7;
            particleArray[particleOffset + SLOT_E] = Level.nextRandomByte() << 5;
            particleArray[particleOffset + SLOT_F] = 16 + (Level.nextRandomByte() & 7);
            particleArray[particleOffset + SLOT_G] = size;
            particleArray[particleOffset + SLOT_H] = 10 + particleOffset % 9;
        }
        else if(particleType == 3)
        {
            int size = (17 + (startx % 5)) * Level.worldScale >> 10;
            // Type 3 scatters in both axes with the same spread (<< 8) and uses colours 24-31.
            // Types above 3 set only type and position, keeping the slot's earlier fields.
            particleArray[particleOffset + SLOT_D] = (Level.nextRandomByte() - 128) << 8;
            particleArray[particleOffset + SLOT_E] = (Level.nextRandomByte() - 128) << 8;
            particleArray[particleOffset + SLOT_F] = 24 + (Level.nextRandomByte() & 7);
            particleArray[particleOffset + SLOT_G] = size;
            particleArray[particleOffset + SLOT_H] = 10 + particleOffset % 9;
        }

        particleCount++;
        return particleOffset;
    }

    /**
     * Spawns 7 type 0 particles at random vertices of the most recent render, converted back to
     * world coordinates. It does nothing unless flags bit 8 is set.
     */
    final void emitParticles()
    {
        if((flags & 8) == 0)
        {
            return;
        }
        for(int i = 0; i < 7; i++)
        {
            // Picks an index in proportion to the random value, so it stays below pointCount when
            // that value is below 256.
            int index = pointCount * Level.nextRandomByte() >> 8;
            int x = pointsX[index];
            int y = pointsY[index];
            // convert the screen point back to world coordinates
            x = (x << 10) - (FantasticFour.centerX << 10);
            // This undoes the screen mapping by dividing the offset from the screen centre by the
            // world scale; the camera is then added, with y negated because world y runs opposite
            // to screen y.
            x = Level.divFixed(x, Level.worldScale);
            y = (y << 10) - (FantasticFour.centerY << 10);
            y = Level.divFixed(y, Level.worldScale);
            spawnParticle(0, x + Level.cameraX, -(y - Level.cameraY));
        }
    }

    /**
     * Advances and draws the slots in [fromSlot, toSlot) once each; paint splits the 96 slots into
     * two calls around the model.
     */
    final void updateParticles(int fromSlot, int toSlot)
    {
        int size;
        int type;
        int x;
        int y;

        for(int i = fromSlot, particleOffset = fromSlot * 8;
            i < toSlot;
            i++, particleOffset += 8)
        {
            // A positive lifetime marks a live slot.
            if(particleArray[particleOffset + SLOT_H] > 0)
            {
                size = particleArray[particleOffset + SLOT_G];
                type = particleArray[particleOffset + SLOT_A];
                x = particleArray[particleOffset + SLOT_B];
                y = particleArray[particleOffset + SLOT_C];
                // Colour, size and position are read before this update's motion, so each particle
                // is drawn where it was before it moves.
                graphics.setColor(colorTable[particleArray[particleOffset + SLOT_F]]);
                if(type == 0)
                {
                    // Outside level 1, type 0 falls by particleGravity per update and shrinks by
                    // particleShrink.
                    if(Level.levelNumber != 1)
                    {
                        particleArray[particleOffset + SLOT_C] += particleGravity;
                        particleArray[particleOffset + SLOT_G] += particleShrink;
                    }
                    particleArray[particleOffset + SLOT_B] += particleArray[particleOffset + SLOT_D];
                    particleArray[particleOffset + SLOT_C] += particleArray[particleOffset + SLOT_E];
                    x = Level.toScreenX(x) >> 10;
                    y = Level.toScreenY(y) >> 10;
                    // Size is world-scaled at draw time. At worldScale 1024 the sizes drawn are
                    // 18, 15, 12, 9, 6, 3 and then 0, and the slot is freed at 0 before its 7 to
                    // 12 lifetime runs out.
                    size = size * Level.worldScale >> 10;
                    if(size >= 1)
                    {
                        graphics.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
                    }
                    else
                    {
                        graphics.fillRect(x - (size >> 1), y - (size >> 1), size, size);
                    }
                    // A scaled size of 2 or less frees the slot at once; otherwise the lifetime
                    // counts down.
                    if(size <= 2)
                    {
                        particleArray[particleOffset + SLOT_H] = 0;
                        particleCount--;
                        particleArray[particleOffset + SLOT_A] = -1;
                    }
                    else if(--particleArray[particleOffset + SLOT_H] <= 0)
                    {
                        particleCount--;
                        particleArray[particleOffset + SLOT_A] = -1;
                    }
                }
                else
                {
                    // Other types were world-scaled at spawn, so their size is drawn as stored.
                    if(type != 2)
                    {
                        // Every type except 2 adds Level.gravity to its Y velocity each
                        // update.
                        particleArray[particleOffset + SLOT_E] += Level.gravity;
                    }

                    particleArray[particleOffset + SLOT_B] += particleArray[particleOffset + SLOT_D];
                    particleArray[particleOffset + SLOT_C] += particleArray[particleOffset + SLOT_E];

                    x = Level.toScreenX(x) >> 10;
                    y = Level.toScreenY(y) >> 10;
                    if(size >= 1)
                    {
                        graphics.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
                    }
                    else
                    {
                        graphics.fillRect(x - (size >> 1), y - (size >> 1), size, size);
                    }
                    // These particles live exactly their lifetime count of updates.
                    if(--particleArray[particleOffset + SLOT_H] <= 0)
                    {
                        particleArray[particleOffset + SLOT_A] = -1;
                        particleCount--;
                    }
                }
            }
            else
            {
                // Dead slots are re-marked free on every pass, which is what lets type 0 spawns
                // reuse them.
                particleArray[particleOffset + SLOT_A] = -1;
            }
        }
    }

    /**
     * Draws a closed outline: one line per consecutive vertex pair plus a closing line from the
     * last vertex to the first. numVertices must be at least 1.
     */
    private static void drawPolyline(Graphics g, int vertexArrX[], int vertexArrY[], int numVertices, int strokeStyle)
    {
        // 1 is Graphics.DOTTED, and drawPolygons sets SOLID (0) again afterwards.
        g.setStrokeStyle(strokeStyle);
        // With a single vertex this loop draws nothing and the closing call draws a zero-length
        // line.
        for(int lineIndex = 0; lineIndex < numVertices - 1; lineIndex++)
        {
            g.drawLine(vertexArrX[lineIndex + 0], vertexArrY[lineIndex + 0], vertexArrX[lineIndex + 1], vertexArrY[lineIndex + 1]);
        }
        g.drawLine(vertexArrX[numVertices - 1], vertexArrY[numVertices - 1], vertexArrX[0], vertexArrY[0]);
    }
}
