/*
 * Builds a triangle mesh object from a tessellated shell entity in a map of parsed STEP entities
 * keyed by reference. createObjectFromTessellatedShell first checks that the first face is a
 * triangulated face backed by a COORDINATES_LIST. It then joins the coordinate lists of all faces
 * into one vertex list and turns each face's triangles, strips or fans into zero-based index
 * triples offset into that joined list. Each triangle's colour is found by the chain STYLED_ITEM,
 * PRESENTATION_STYLE_ASSIGNMENT, a fill-area colour lookup in TextureMaterialImporter, and
 * COLOUR_RGB. Vertices are then moved into the local frame of coords before the mesh and
 * ObjectInfo are built.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class TessellatedShapeImporter {
    private TessellatedShapeImporter() {
    }

    /**
     * Returns null when the shell has no face references, when the first face or its coordinate
     * list fails a check, or when no vertex or triangle results. Coordinate or index entries that
     * are not strings, or that do not parse as numbers, throw instead of being skipped.
     */
    public static ObjectInfo createObjectFromTessellatedShell(STEPEntity shellEntity,
            Map<String, STEPEntity> entities, CoordinateSystem coords, String name) {
        List<Vec3> vertices = new ArrayList<>();
        // faceIndices and faceColors are always appended together, so entry i of each describes
        // triangle i; the colour loop before the mesh is returned depends on this.
        List<int[]> faceIndices = new ArrayList<>();
        List<RGBColor> faceColors = new ArrayList<>();

        List<Object> faceRefs = shellEntity.getListParameter(1); // CFS_FACES
        if (faceRefs == null || faceRefs.isEmpty()) {
            return null;
        }

        Object firstFaceRefObj = faceRefs.get(0);
        if (!(firstFaceRefObj instanceof String)) {
            return null;
        }
        String firstFaceRef = (String)firstFaceRefObj;
        STEPEntity firstFaceEntity = entities.get(firstFaceRef);
        // Only the first face is checked here for a coordinate list; every face then indexes into
        // its own list. The check uses contains, so a COMPLEX_TRIANGULATED_FACE also qualifies
        // here.
        if (firstFaceEntity == null || !firstFaceEntity.getType().contains("TRIANGULATED_FACE")) {
            return null;
        }

        Object coordListRefObj = firstFaceEntity.getParameter(1); // Coordinates
        if (!(coordListRefObj instanceof String)) {
            return null;
        }
        String coordListRef = (String)coordListRefObj;
        STEPEntity coordListEntity = entities.get(coordListRef);

        if (coordListEntity == null || !coordListEntity.getType().equals("COORDINATES_LIST")) {
            return null;
        }

        List<Object> coordinates = coordListEntity.getListParameter(2); // Coord
        if (coordinates == null) {
            return null;
        }
        // Each face indexes into its own coordinate list, so the lists of all faces are joined,
        // each once and in face order (the first face's list first); listStarts maps each list
        // reference to where its points begin.
        Map<Object, Integer> listStarts = new HashMap<>();
        coordinates = new ArrayList<>();
        for (Object faceRefObj : faceRefs) {
            // Looking up with the raw Object means a face reference that is not a String finds
            // nothing and contributes no list.
            STEPEntity faceEntity = entities.get(faceRefObj);
            Object listRef = faceEntity == null ? null : faceEntity.getParameter(1);
            STEPEntity listEntity = listRef instanceof String ? entities.get(listRef) : null;
            if (listEntity != null && listEntity.getType().equals("COORDINATES_LIST")
                    && listEntity.getListParameter(2) != null && !listStarts.containsKey(listRef)) {
                // Example: if the first face's list holds 4 points and the second face uses
                // another list, the second list is recorded with start 4.
                listStarts.put(listRef, coordinates.size());
                coordinates.addAll(listEntity.getListParameter(2));
            }
        }

        // Parse vertices
        for (Object coordObj : coordinates) {
            if (!(coordObj instanceof List)) {
                continue;
            }
            List<Object> coordValues = (List<Object>)coordObj;
            // Points that are not exactly three values are dropped rather than parsed.
            if (coordValues.size() == 3) {
                // Coordinate values are held as strings, so they are cast and parsed here.
                double x = Double.parseDouble((String)coordValues.get(0));
                double y = Double.parseDouble((String)coordValues.get(1));
                double z = Double.parseDouble((String)coordValues.get(2));
                Vec3 vertex = new Vec3(x, y, z);
                vertices.add(vertex);
            }
        }

        // 处理所有面
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) {
                continue;
            }
            String faceRef = (String)faceRefObj;
            STEPEntity faceEntity = entities.get(faceRef);
            if (faceEntity == null) {
                continue;
            }

            // 提取面的颜色
            RGBColor faceColor = extractFaceColor(faceEntity, entities);
            // A face whose coordinate list was not registered gets offset 0, so its indices are
            // read against the start of the joined list.
            int listStart = listStarts.getOrDefault(faceEntity.getParameter(1), 0);
            // Records where this face's triangles begin, so the offset loop below shifts only the
            // triangles this face adds.
            int firstTriangle = faceIndices.size();

            // 处理三角形面
            if (faceEntity.getType().equals("TRIANGULATED_FACE")) {
                List<Object> triangleIndicesList = faceEntity.getListParameter(6); // TRIANGLES
                if (triangleIndicesList == null || triangleIndicesList.isEmpty()) {
                    continue;
                }

                for (Object triObj : triangleIndicesList) {
                    if (!(triObj instanceof List)) {
                        continue;
                    }
                    List<Object> indices = (List<Object>)triObj;
                    if (indices.size() == 3) {
                        // The stored indices are one-based; subtracting 1 makes them zero-based
                        // positions in the vertex array.
                        int v1 = Integer.parseInt((String)indices.get(0)) - 1;
                        int v2 = Integer.parseInt((String)indices.get(1)) - 1;
                        int v3 = Integer.parseInt((String)indices.get(2)) - 1;
                        faceIndices.add(new int[] { v1, v2, v3 });
                        // When no colour was found, each triangle gets its own fixed default
                        // colour object.
                        faceColors.add(faceColor != null ? faceColor : new RGBColor(0.8f, 0.8f, 0.8f));
                    }
                }
            }
            // 处理复杂三角形面(带条带和扇)
            else if (faceEntity.getType().equals("COMPLEX_TRIANGULATED_FACE")) {
                // 处理三角形条带
                List<Object> triangleStripList = faceEntity.getListParameter(6); // TRIANGLE_STRIPS
                if (triangleStripList != null && !triangleStripList.isEmpty()) {
                    processTriangleStrips(triangleStripList, faceIndices, faceColor, faceColors);
                }

                // 处理三角形扇
                List<Object> triangleFanList = faceEntity.getListParameter(7); // TRIANGLE_FANS
                if (triangleFanList != null && !triangleFanList.isEmpty()) {
                    processTriangleFans(triangleFanList, faceIndices, faceColor, faceColors);
                }
            }
            // The face's indices count from the start of its own coordinate list
            for (int i = firstTriangle; i < faceIndices.size(); i++) {
                for (int k = 0; k < 3; k++) {
                    // Example: with the second list starting at 4, a face index of 2 becomes 1
                    // after the one-based conversion and 5 after this shift.
                    faceIndices.get(i)[k] += listStart;
                }
            }
        }

        // The points are written in world space, and the mesh is placed at coords, so each vertex
        // is overwritten in place with its image under coords.toLocal() before the mesh is built.
        if (coords != null) {
            for (Vec3 vertex : vertices) {
                vertex.set(coords.toLocal().times(vertex));
            }
        }

        // This test runs after the transform, so an empty shell still returns null even when
        // coords is given.
        if (vertices.isEmpty() || faceIndices.isEmpty()) {
            return null;
        }

        Vec3[] vertexArray = vertices.toArray(new Vec3[0]);
        int[][] faceArray = faceIndices.toArray(new int[0][]);

        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);
        // The mesh takes the shell entity's name, while the ObjectInfo below takes the name
        // argument.
        mesh.name = shellEntity.getName();

        // 设置面颜色
        for (int ind = 0; ind < mesh.getFaceCount(); ind++) {
            // faceColors.get(ind) is the colour of triangle ind only because both lists were
            // filled in step and the mesh keeps faces in the order of faceArray.
            mesh.getFaces()[ind].setFaceColor(faceColors.get(ind));
        }

        ObjectInfo info = new ObjectInfo(mesh, coords, name);
        return info;
    }

    /**
     * 处理三角形条带，生成三角形面索引
     */
    private static void processTriangleStrips(List<Object> triangleStripList, List<int[]> faceIndices,
            RGBColor faceColor, List<RGBColor> faceColors) {
        // Entries that are not lists are skipped; a strip with fewer than three indices makes the
        // triangle loop run zero times.
        for (Object stripObj : triangleStripList) {
            if (!(stripObj instanceof List)) {
                continue;
            }
            List<Object> stripIndicesObj = (List<Object>)stripObj;
            List<Integer> stripIndices = new ArrayList<>();

            // 转换为整数索引数组
            for (Object indexObj : stripIndicesObj) {
                // Each index is parsed from a string and made zero-based; the face's list offset
                // is added later by the caller.
                int index = Integer.parseInt((String)indexObj) - 1; // 转换为0基索引
                stripIndices.add(index);
            }

            // 条带的前3个索引形成一个三角形，后续每个新索引与前2个索引形成一个新三角形
            for (int i = 0; i < stripIndices.size() - 2; i++) {
                // 为了保持三角形方向一致，交替顺序
                int v1 = stripIndices.get(i);
                int v2 = stripIndices.get(i + 1);
                int v3 = stripIndices.get(i + 2);

                // 按照偶数/奇数索引来调整顺序
                if (i % 2 == 0) {
                    // Example: the strip 1,2,3,4 becomes 0,1,2,3, so i=0 gives {0,1,2} here.
                    faceIndices.add(new int[] { v1, v2, v3 });
                } else {
                    // Continuing the example, i=1 gives {1,3,2}: swapping the last two keeps the
                    // winding the same as in the even triangles.
                    faceIndices.add(new int[] { v1, v3, v2 });
                }
                faceColors.add(faceColor != null ? faceColor : new RGBColor(0.8f, 0.8f, 0.8f));
            }
        }
    }

    /**
     * 处理三角形扇，生成三角形面索引
     */
    private static void processTriangleFans(List<Object> triangleFanList, List<int[]> faceIndices,
            RGBColor faceColor, List<RGBColor> faceColors) {
        for (Object fanObj : triangleFanList) {
            if (!(fanObj instanceof List)) {
                continue;
            }
            List<Object> fanIndicesObj = (List<Object>)fanObj;
            List<Integer> fanIndices = new ArrayList<>();

            // 转换为整数索引数组
            for (Object indexObj : fanIndicesObj) {
                int index = Integer.parseInt((String)indexObj) - 1; // 转换为0基索引
                fanIndices.add(index);
            }

            // Shorter fans are skipped before any triangle is added, so they add no colour entries
            // either.
            if (fanIndices.size() < 3) {
                continue; // 至少需要3个顶点形成一个三角形
            }

            // 三角形扇的第一个顶点作为所有三角形的公共顶点
            int firstIndex = fanIndices.get(0);

            // 每相邻的两个顶点与第一个顶点形成一个三角形
            for (int i = 1; i < fanIndices.size() - 1; i++) {
                // Example: the fan 1,2,3,4 becomes 0,1,2,3, giving {0,1,2} and then {0,2,3}.
                int v1 = firstIndex;
                int v2 = fanIndices.get(i);
                int v3 = fanIndices.get(i + 1);

                faceIndices.add(new int[] { v1, v2, v3 });
                faceColors.add(faceColor != null ? faceColor : new RGBColor(0.8f, 0.8f, 0.8f));
            }
        }
    }

    /**
     * 从面实体提取颜色信息
     */
    private static RGBColor extractFaceColor(STEPEntity faceEntity, Map<String, STEPEntity> entities) {
        // 查找面的样式信息
        // 寻找与此面相关联的STYLED_ITEM
        for (STEPEntity entity : entities.values()) {
            // Every entity is scanned once for each face, and the first STYLED_ITEM whose
            // parameter 2 equals the face's id, in the map's iteration order, supplies the colour.
            if (entity.getType().equals("STYLED_ITEM")) {
                Object itemRefObj = entity.getParameter(2);
                if (!(itemRefObj instanceof String)) {
                    continue;
                }
                String itemRef = (String)itemRefObj;
                if (itemRef.equals(faceEntity.getId())) {
                    return extractColorFromStyledItem(entity, entities);
                }
            }
        }
        return null;
    }

    /**
     * 从STYLED_ITEM实体提取颜色
     */
    private static RGBColor extractColorFromStyledItem(STEPEntity styledItem, Map<String, STEPEntity> entities) {
        // Styles are tried in order, and the first one that yields a colour wins.
        List<Object> styleRefs = getStyleReferences(styledItem);

        for (Object styleRef : styleRefs) {
            RGBColor color = processStyleReference(styleRef, entities);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    // 获取样式引用列表
    private static List<Object> getStyleReferences(STEPEntity styledItem) {
        Object stylesObj = styledItem.getParameter(1);
        // A single value is wrapped so the caller can loop either way; a null parameter becomes a
        // one-element list whose entry fails the String check.
        return stylesObj instanceof List ? (List<Object>)stylesObj : Collections.singletonList(stylesObj);
    }

    // 处理单个样式引用
    private static RGBColor processStyleReference(Object styleRefObj, Map<String, STEPEntity> entities) {
        if (!(styleRefObj instanceof String)) {
            return null;
        }
        // A missing reference gives null, which isValidStyleAssignment rejects.
        STEPEntity styleEntity = entities.get((String)styleRefObj);

        // 验证是否是PRESENTATION_STYLE_ASSIGNMENT
        if (!isValidStyleAssignment(styleEntity)) {
            return null;
        }

        // 处理表面样式
        return processSurfaceStyles(styleEntity, entities);
    }

    // 验证是否是有效的样式分配
    private static boolean isValidStyleAssignment(STEPEntity styleEntity) {
        return styleEntity != null && styleEntity.getType().equals("PRESENTATION_STYLE_ASSIGNMENT");
    }

    // 处理表面样式列表
    private static RGBColor processSurfaceStyles(STEPEntity styleEntity, Map<String, STEPEntity> entities) {
        List<Object> surfaceStyleRefs = getSurfaceStyleReferences(styleEntity);

        for (Object surfaceStyleRef : surfaceStyleRefs) {
            if (!(surfaceStyleRef instanceof String)) {
                continue;
            }
            STEPEntity surfaceStyleEntity = entities.get((String)surfaceStyleRef);
            RGBColor color = processColorFromSurfaceStyle(surfaceStyleEntity, entities);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    // 获取表面样式引用列表
    private static List<Object> getSurfaceStyleReferences(STEPEntity styleEntity) {
        // The surface styles of the assignment are read from parameter 0, with a single value
        // wrapped like in getStyleReferences.
        Object surfaceStylesObj = styleEntity.getParameter(0);
        return surfaceStylesObj instanceof List ? (List<Object>)surfaceStylesObj
                : Collections.singletonList(surfaceStylesObj);
    }

    // 从表面样式中提取颜色
    private static RGBColor processColorFromSurfaceStyle(STEPEntity surfaceStyleEntity,
            Map<String, STEPEntity> entities) {
        if (surfaceStyleEntity == null) {
            return null;
        }

        // The fill-area colour search is shared with TextureMaterialImporter; it returns a
        // reference to look up, or null.
        String colorStyleRef = TextureMaterialImporter.findFillAreaStyleColour(surfaceStyleEntity, entities);
        if (colorStyleRef == null) {
            return null;
        }

        STEPEntity colorStyleEntity = entities.get(colorStyleRef);
        return extractRGBFromColorStyle(colorStyleEntity, entities);
    }

    // 从颜色样式提取RGB值
    private static RGBColor extractRGBFromColorStyle(STEPEntity colorStyleEntity, Map<String, STEPEntity> entities) {
        if (colorStyleEntity == null) {
            return null;
        }

        // Parameter 1 of the colour style entity is taken as the reference to the colour entity.
        Object colorRefObj = colorStyleEntity.getParameter(1);
        if (!(colorRefObj instanceof String)) {
            return null;
        }
        STEPEntity colorEntity = entities.get((String)colorRefObj);

        return extractRGBValues(colorEntity);
    }

    // 从COLOUR_RGB实体提取RGB值
    private static RGBColor extractRGBValues(STEPEntity colorEntity) {
        // Only COLOUR_RGB yields a value; any other colour type returns null, so its triangles
        // fall back to the default colour.
        if (colorEntity == null || !colorEntity.getType().equals("COLOUR_RGB")) {
            return null;
        }

        // Components are parsed from strings at positions 1 to 3, with parameter 0 left out, and
        // they are not clamped to any range.
        float r = Float.parseFloat((String)colorEntity.getParameter(1));
        float g = Float.parseFloat((String)colorEntity.getParameter(2));
        float b = Float.parseFloat((String)colorEntity.getParameter(3));

        return new RGBColor(r, g, b);
    }
}
