/**
 * Holds collision shapes in parallel arrays, where each entry has a type, an int of flag bits and
 * a coordinate array. Type 0 is a rectangle stored as signed x and y bytes with unsigned width and
 * height bytes; type 1 is a segment stored as two signed endpoints. Entries are added with append,
 * deep-copied with copy, and mirrored or turned in place with transform. overlaps tests one entry
 * of a sprite placed at an offset against one entry of another, choosing a rectangle or segment
 * routine by the two types and using Fixed's cross product for segment crossings.
 */
public final class Sprite {

    /**
     * The arrays are indexed by entry: types holds 0 for a rectangle and 1 for a segment, values
     * holds the bits that overlaps matches, and coords holds each entry's four bytes.
     */
    public byte[] types = new byte[0];
    public int[] values = new int[0];
    public byte[][] coords = new byte[0][];
    public int count = 0;

    public final void append(int type, int value, byte[] points) {
        types = MathUtil.grow(types, count, 1);
        values = MathUtil.grow(values, count, 1);
        // coords is grown by hand to one more slot, copying only the row references; the points
        // array is stored as given, so later transform calls also change the caller's array.
        byte[][] copy = coords;
        coords = new byte[count + 1][];
        System.arraycopy(copy, 0, coords, 0, count);
        types[count] = (byte) type;
        values[count] = value;
        coords[count] = points;
        count++;
    }

    public final int getX(int index) {
        // For rectangles, width and height are masked to 0..255 while x and y stay signed; for
        // segments, the box is the endpoints' minimum and absolute difference; any other type
        // gives 0.
        switch (types[index]) {
            case 0:
                return coords[index][0];
            case 1:
                return Math.min(coords[index][0], coords[index][2]);
            default:
                return 0;
        }
    }

    public final int getY(int index) {
        switch (types[index]) {
            case 0:
                return coords[index][1];
            case 1:
                return Math.min(coords[index][1], coords[index][3]);
            default:
                return 0;
        }
    }

    public final int getWidth(int index) {
        switch (types[index]) {
            case 0:
                return coords[index][2] & 255;
            case 1:
                return Math.abs(coords[index][0] - coords[index][2]);
            default:
                return 0;
        }
    }

    public final int getHeight(int index) {
        switch (types[index]) {
            case 0:
                return coords[index][3] & 255;
            case 1:
                return Math.abs(coords[index][1] - coords[index][3]);
            default:
                return 0;
        }
    }

    public final Sprite copy() {
        Sprite result = new Sprite();
        result.types = new byte[count];
        System.arraycopy(types, 0, result.types, 0, count);
        result.values = new int[count];
        System.arraycopy(values, 0, result.values, 0, count);
        result.coords = new byte[count][];
        // Each row gets its own array, so transforming the copy leaves this sprite unchanged.
        for (int i = count - 1; i >= 0; i--) {
            result.coords[i] = new byte[coords[i].length];
            System.arraycopy(coords[i], 0, result.coords[i], 0, coords[i].length);
        }
        result.count = count;
        return result;
    }

    public final void transform(int kind, int centerX, int centerY) {
        for (int i = 0; i < count; i++) {
            switch (types[i]) {
                case 0:
                    // Rectangles pass the centre, reduced to whole pixels, to
                    // MathUtil.transformRect and store its four results back as bytes.
                    int[] result = MathUtil.transformRect(coords[i][0], coords[i][1], coords[i][2] & 0xff, coords[i][3] & 0xff, centerX >> 8, centerY >> 8, kind);
                    coords[i][0] = (byte) result[0];
                    coords[i][1] = (byte) result[1];
                    coords[i][2] = (byte) result[2];
                    coords[i][3] = (byte) result[3];
                    break;
                case 1:
                    int x1 = coords[i][0];
                    int y1 = coords[i][1];
                    int x2 = coords[i][2];
                    int y2 = coords[i][3];
                    switch (kind) {
                        case 1:
                            // Each point is taken at its pixel centre, y * 256 + 128, and mirrored
                            // about the 8.8 centre: with centerY 2560 (10.0), y = 3 becomes (5120
                            // - 896) >> 8 = 16. Kind 1 mirrors y, kind 2 mirrors x and kind 3
                            // mirrors both.
                            y1 = (centerY << 1) - ((y1 << 8) + 128) >> 8;
                            y2 = (centerY << 1) - ((y2 << 8) + 128) >> 8;
                            break;
                        case 2:
                            x1 = (centerX << 1) - ((x1 << 8) + 128) >> 8;
                            x2 = (centerX << 1) - ((x2 << 8) + 128) >> 8;
                            break;
                        case 3:
                            x1 = (centerX << 1) - ((x1 << 8) + 128) >> 8;
                            x2 = (centerX << 1) - ((x2 << 8) + 128) >> 8;
                            y1 = (centerY << 1) - ((y1 << 8) + 128) >> 8;
                            y2 = (centerY << 1) - ((y2 << 8) + 128) >> 8;
                            break;
                        case 4:
                            // Kinds 4 to 7 swap the axes, and the new y is read from coords[i][0]
                            // because x1 has just been overwritten. With equal centres, kind 4 is
                            // a plain swap with x' = y; kinds 5 and 6 also mirror one axis, and
                            // kind 7 mirrors both.
                            x1 = (centerX - centerY + ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (centerY - centerX + ((coords[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (centerX - centerY + ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (centerY - centerX + ((coords[i][2] << 8) + 128) - 128) >> 8;
                            break;
                        case 5:
                            x1 = (centerX + centerY - ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (centerY - centerX + ((coords[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (centerX + centerY - ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (centerY - centerX + ((coords[i][2] << 8) + 128) - 128) >> 8;
                            break;
                        case 6:
                            x1 = (centerX - centerY + ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (centerX + centerY - ((coords[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (centerX - centerY + ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (centerX + centerY - ((coords[i][2] << 8) + 128) - 128) >> 8;
                            break;
                        case 7:
                            x1 = (centerX + centerY - ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (centerX + centerY - ((coords[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (centerX + centerY - ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (centerX + centerY - ((coords[i][2] << 8) + 128) - 128) >> 8;
                            break;
                    }
                    // Any other kind writes back the values as read; results outside -128..127
                    // wrap when stored as bytes.
                    coords[i][0] = (byte) x1;
                    coords[i][1] = (byte) y1;
                    coords[i][2] = (byte) x2;
                    coords[i][3] = (byte) y2;
            }
        }
    }

    public static boolean overlaps(Sprite first, int firstIndex, int firstX, int firstY, Sprite second, int secondIndex, int secondX, int secondY, boolean bitCheck) {
        // With bitCheck set, entries that share no bit in values never collide.
        if (bitCheck && (first.values[firstIndex] & second.values[secondIndex]) == 0) {
            return false;
        }
        if (first.types[firstIndex] == 0 && second.types[secondIndex] == 0) {
            return overlapsRect(first, firstIndex, firstX, firstY, second, secondIndex, secondX, secondY);
        }

        if (first.types[firstIndex] == 1 && second.types[secondIndex] == 1) {
            return overlapsBoth(first, firstIndex, firstX, firstY, second, secondIndex, secondX, secondY);
        }

        // Mixed pairs always pass the type-0 entry first; when neither entry is type 0 and they
        // are not both type 1, the result is false.
        if (first.types[firstIndex] == 0) {
            return overlapsSegment(first, firstIndex, firstX, firstY, second, secondIndex, secondX, secondY);
        }
        if (second.types[secondIndex] == 0) {
            return overlapsSegment(second, secondIndex, secondX, secondY, first, firstIndex, firstX, firstY);
        }
        return false;
    }

    private static boolean overlapsRect(Sprite rect1, int idx1, int x1, int y1, Sprite rect2, int idx2, int x2, int y2) {
        // Offsets are added to the stored corners, and sizes are masked to 0..255 as in getWidth.
        return rectsOverlap(rect1.coords[idx1][0] + x1, rect1.coords[idx1][1] + y1, rect1.coords[idx1][2] & 255, rect1.coords[idx1][3] & 255, rect2.coords[idx2][0] + x2, rect2.coords[idx2][1] + y2, rect2.coords[idx2][2] & 255, rect2.coords[idx2][3] & 255);
    }

    private static boolean overlapsBoth(Sprite line1, int idx1, int x1, int y1, Sprite line2, int idx2, int x2, int y2) {
        int startX = line1.coords[idx1][0] + x1;
        int startY = line1.coords[idx1][1] + y1;
        int endX = line1.coords[idx1][2] + x1;
        int endY = line1.coords[idx1][3] + y1;
        int lineStartX = line2.coords[idx2][0] + x2;
        int lineStartY = line2.coords[idx2][1] + y2;
        int lineEndX = line2.coords[idx2][2] + x2;
        int lineEndY = line2.coords[idx2][3] + y2;
        // The endpoints' boxes are checked first, each sized with +1 so it covers its end pixels.
        // This also rules out collinear segments that do not meet, for which segmentsIntersect
        // alone returns true.
        if (rectsOverlap(Math.min(startX, endX), Math.min(startY, endY), Math.abs(startX - endX) + 1, Math.abs(startY - endY) + 1, Math.min(lineStartX, lineEndX), Math.min(lineStartY, lineEndY), Math.abs(lineStartX - lineEndX) + 1, Math.abs(lineStartY - lineEndY) + 1) && segmentsIntersect(startX, startY, endX, endY, lineStartX, lineStartY, lineEndX, lineEndY)) {
            return true;
        }
        return false;
    }

    private static boolean overlapsSegment(Sprite segment, int idx1, int x1, int y1, Sprite target, int idx2, int x2, int y2) {
        // The first sprite's entry is read as a rectangle and the second's as segment endpoints,
        // each moved by its own offset.
        return rectIntersects(segment.coords[idx1][0] + x1, segment.coords[idx1][1] + y1, segment.coords[idx1][2] & 255, segment.coords[idx1][3] & 255, target.coords[idx2][0] + x2, target.coords[idx2][1] + y2, target.coords[idx2][2] + x2, target.coords[idx2][3] + y2);
    }

    public static final boolean rectIntersects(int rectX, int rectY, int rectW, int rectH, int lineX1, int lineY1, int lineX2, int lineY2) {
        // First a cheap reject on bounding boxes; then the segment is accepted if either endpoint
        // is inside the rectangle's half-open area, which covers segments lying fully inside.
        // Otherwise crossings are tested against the four edges, whose far sides sit at x + w - 1
        // and y + h - 1.
        if (!rectsOverlap(rectX, rectY, rectW, rectH, Math.min(lineX1, lineX2), Math.min(lineY1, lineY2), Math.abs(lineX1 - lineX2) + 1, Math.abs(lineY1 - lineY2) + 1)) {
            return false;
        }
        if ((lineX1 >= rectX && lineX1 < rectX + rectW && lineY1 >= rectY && lineY1 < rectY + rectH) || (lineX2 >= rectX && lineX2 < rectX + rectW && lineY2 >= rectY && lineY2 < rectY + rectH)) {
            return true;
        }
        if (segmentsIntersect(rectX, rectY, rectX + rectW - 1, rectY, lineX1, lineY1, lineX2, lineY2) || segmentsIntersect(rectX, rectY, rectX, rectY + rectH - 1, lineX1, lineY1, lineX2, lineY2) || segmentsIntersect(rectX + rectW - 1, rectY, rectX + rectW - 1, rectY + rectH - 1, lineX1, lineY1, lineX2, lineY2) || segmentsIntersect(rectX, rectY + rectH - 1, rectX + rectW - 1, rectY + rectH - 1, lineX1, lineY1, lineX2, lineY2)) {
            return true;
        }
        return false;
    }

    private static boolean segmentsIntersect(int startX, int startY, int endX, int endY, int lineStartX, int lineStartY, int lineEndX, int lineEndY) {
        int[] segVec1 = Fixed.vectorDiff(lineEndX, lineEndY, lineStartX, lineStartY);
        int[] segVec2 = Fixed.vectorDiff(endX, endY, startX, startY);
        int cross1 = Fixed.cross(segVec1, Fixed.vectorDiff(startX, startY, lineStartX, lineStartY));
        int cross2 = Fixed.cross(Fixed.vectorDiff(endX, endY, lineStartX, lineStartY), segVec1);
        int cross3 = Fixed.cross(segVec2, Fixed.vectorDiff(lineStartX, lineStartY, startX, startY));
        int cross4 = Fixed.cross(Fixed.vectorDiff(lineEndX, lineEndY, startX, startY), segVec2);
        // cross2 and cross4 have their operands reversed, so cross1 * cross2 is negative exactly
        // when both ends of the start-end segment lie strictly on one side of the other line, and
        // likewise for cross3 * cross4. A zero product, from a touching or collinear end, is not
        // rejected. For (0,0)-(4,4) against (0,4)-(4,0), cross1 and cross2 are both -16, so the
        // test passes.
        if (cross1 * cross2 < 0 || cross3 * cross4 < 0) {
            return false;
        }
        return true;
    }

    public static final boolean rectsOverlap(int rectX1, int rectY1, int rectW1, int rectH1, int rectX2, int rectY2, int rectW2, int rectH2) {
        // Compares doubled centre positions, so odd sizes need no halving, and boxes whose gap
        // equals the summed sizes only touch: x 0 width 10 against x 10 width 5 gives |10 - 25| =
        // 15, which is not below 15, so they do not overlap.
        if (Math.abs(((rectX1 << 1) + rectW1) - ((rectX2 << 1) + rectW2)) >= rectW1 + rectW2 || Math.abs(((rectY1 << 1) + rectH1) - ((rectY2 << 1) + rectH2)) >= rectH1 + rectH2) {
            return false;
        }
        return true;
    }
}
