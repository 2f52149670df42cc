package brinetro.translators.step.importer;

import brinetro.Scene;
import brinetro.math.RGBColor;
import brinetro.object.ObjectInfo;
import brinetro.texture.TextureMapping;
import brinetro.texture.UniformTexture;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the detection and extraction of STEP material/texture information
 * and applies it to scene objects.
 */
public class TextureMaterialImporter {

    /**
     * Internal class to hold extracted STEP material information.
     */
    private static class STEPMaterialInfo {
        public RGBColor diffuseColor;
        public RGBColor specularColor; // Store specular reflectivity
        public float transparency; // 0.0 = opaque, 1.0 = fully transparent
        public float shininess; // Store shininess value
        public String entityId;
        public STEPEntity sourceEntity;

        /**
         * Specular colour starts black, transparency 0 (opaque) and shininess 0. Sources that give
         * only a colour rely on these defaults.
         */
        public STEPMaterialInfo(RGBColor diffuseColor, String entityId, STEPEntity sourceEntity) {
            this.diffuseColor = diffuseColor;
            this.specularColor = new RGBColor(0.0f, 0.0f, 0.0f); // Default to black (no specular)
            this.transparency = 0.0f; // Default to fully opaque
            this.shininess = 0.0f;
            this.entityId = entityId;
            this.sourceEntity = sourceEntity;
        }
    }

    /**
     * Detects and applies texture/material information to an object
     *
     * @param info The object info container
     * @param shapeEntityId The ID of the STEP shape entity
     * @param entities Map of entity ID to STEP entities
     * @param theScene The main scene object
     */
    public static void applyMaterialProperties(ObjectInfo info, String shapeEntityId,
                                              Map<String, STEPEntity> entities, Scene theScene) {
        // An unknown shape id leaves the object's texture unchanged.
        STEPEntity shapeEntity = entities.get(shapeEntityId);
        if (shapeEntity == null) return;

        // Check for face-by-face materials first
        Map<String, STEPMaterialInfo> faceMaterials = getFaceMaterials(shapeEntity, entities);

        STEPMaterialInfo materialInfo;
        // When faces carry styles, the object takes the colour most of its faces carry.
        if (!faceMaterials.isEmpty()) {
            materialInfo = mostCommonFaceMaterial(faceMaterials);
        } else {
            // Look for STYLED_ITEM that references this shape
            String styledItemRef = findStyledItem(shapeEntityId, entities);
            // Null means no STYLED_ITEM could be reached from the shape, and the object keeps its
            // texture.
            if (styledItemRef == null) {
                // No materials found, use default
                return;
            }

            // Extract material properties
            materialInfo = extractMaterialInfo(styledItemRef, entities);
        }
        // Worked values for the mapping below. Transparency 0.25 gives a transparentColor of
        // (0.75, 0.75, 0.75). Shininess 30 gives specularity 1 and roughness 0.7. Shininess 0
        // gives specularity 0 and roughness 1. Every call adds a new texture to the scene, even
        // when another shape already uses the same colour entity.
        if (materialInfo != null) {
            // Create a UniformTexture with the material properties
            UniformTexture texture = new UniformTexture();

            // Set diffuse color
            texture.diffuseColor = materialInfo.diffuseColor;

            // Set specular color
            texture.specularColor = materialInfo.specularColor;

            // Set transparency
            texture.transparentColor = new RGBColor(
                1.0f - materialInfo.transparency,
                1.0f - materialInfo.transparency,
                1.0f - materialInfo.transparency);

            // Set shininess (Phong shininess value)
            texture.shininess = materialInfo.shininess;

            // Set white specularity to enable reflections
            texture.specularity = materialInfo.shininess > 0 ? 1.0f : 0.0f; // Enable full specularity if shininess > 0

            // Set surface roughness from shininess
            texture.roughness = 1.0f - (materialInfo.shininess / 100.0f); // Convert shininess (0-100) to roughness (1.0-0.0)

            // Generate a meaningful name based on the entity ID
            texture.setName("Material_" + materialInfo.entityId);

            // Add the texture to the scene
            theScene.addTexture(texture);

            // Use the texture's getDefaultMapping method to get a mapping object
            TextureMapping mapping = texture.getDefaultMapping(info.getObject());
          
            // Apply the texture to the object
            info.setTexture(texture, mapping);
        }
    }

    /**
     * Finds the fill area style colour entity referenced by a surface style usage.
     * Recursively traverses the entity hierarchy to find FILL_AREA_STYLE_COLOUR.
     *
     * @param surfaceStyleEntity The surface style entity to traverse
     * @param entities Map of all STEP entities
     * @return The ID of the FILL_AREA_STYLE_COLOUR entity, or null if not found
     */
    public static String findFillAreaStyleColour(STEPEntity surfaceStyleEntity, Map<String, STEPEntity> entities) {
        // The walk is SURFACE_STYLE_USAGE, then SURFACE_SIDE_STYLE, then SURFACE_STYLE_FILL_AREA,
        // then FILL_AREA_STYLE, then FILL_AREA_STYLE_COLOUR. Any other starting type returns null.
        if (surfaceStyleEntity.getType().equals("SURFACE_STYLE_USAGE")) {
            // Navigate to the SURFACE_SIDE_STYLE referenced by this usage
            Object sideStyleRefObj = surfaceStyleEntity.getParameter(1);
            if (sideStyleRefObj instanceof String) {
                String sideStyleRef = (String) sideStyleRefObj;
                STEPEntity sideStyleEntity = entities.get(sideStyleRef);
                if (sideStyleEntity != null) {
                    return findFillAreaStyleColour(sideStyleEntity, entities);
                }
            }
        } else if (surfaceStyleEntity.getType().equals("SURFACE_SIDE_STYLE")) {
            // Navigate to the SURFACE_STYLE_FILL_AREA referenced by this side style
            Object stylesObj = surfaceStyleEntity.getParameter(1);
            List<Object> styleRefs;

            // A single reference is wrapped in a one-element list so that both forms go through
            // the same loop. A non-String entry, null included, is skipped.
            if (stylesObj instanceof List) {
                styleRefs = (List<Object>) stylesObj;
            } else {
                styleRefs = Collections.singletonList(stylesObj);
            }

            for (Object styleRefObj : styleRefs) {
                if (styleRefObj instanceof String) {
                    String styleRef = (String) styleRefObj;
                    STEPEntity styleEntity = entities.get(styleRef);
                    if (styleEntity != null) {
                        // The first child that resolves to an entity ends the search, whatever its
                        // result. Later entries in the list are not tried, unlike in
                        // extractMaterialInfoFromStyle.
                        return findFillAreaStyleColour(styleEntity, entities);
                    }
                }
            }
        } else if (surfaceStyleEntity.getType().equals("SURFACE_STYLE_FILL_AREA")) {
            // Navigate to the FILL_AREA_STYLE referenced by this fill area style
            Object fillAreaStyleRefObj = surfaceStyleEntity.getParameter(0);
            if (fillAreaStyleRefObj instanceof String) {
                String fillAreaStyleRef = (String) fillAreaStyleRefObj;
                STEPEntity fillAreaStyleEntity = entities.get(fillAreaStyleRef);
                if (fillAreaStyleEntity != null) {
                    Object stylesObj = fillAreaStyleEntity.getParameter(1);
                    List<Object> styleRefs;

                    if (stylesObj instanceof List) {
                        styleRefs = (List<Object>) stylesObj;
                    } else {
                        styleRefs = Collections.singletonList(stylesObj);
                    }

                    for (Object styleRefObj : styleRefs) {
                        if (styleRefObj instanceof String) {
                            String styleRef = (String) styleRefObj;
                            STEPEntity styleEntity = entities.get(styleRef);
                            // Only the id of the FILL_AREA_STYLE_COLOUR itself is returned, not
                            // the id of the colour it points to.
                            if (styleEntity != null && styleEntity.getType().equals("FILL_AREA_STYLE_COLOUR")) {
                                return styleEntity.getId();
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Face-by-face materials: the one whose diffuse colour most faces carry.
     */
    private static STEPMaterialInfo mostCommonFaceMaterial(Map<String, STEPMaterialInfo> faceMaterials) {
        Map<RGBColor, Integer> count = new HashMap<>();
        STEPMaterialInfo best = null;
        for (STEPMaterialInfo material : faceMaterials.values()) {
            int n = count.merge(material.diffuseColor, 1, Integer::sum);
            if (best == null || n > count.get(best.diffuseColor)) best = material;
        }
        return best;
    }

    /**
     * Extracts material information from a STYLED_ITEM and its referenced styles.
     * Returns the first style that yields material information.
     */
    private static STEPMaterialInfo extractMaterialInfo(String styledItemRef, Map<String, STEPEntity> entities) {
        STEPEntity styledItem = entities.get(styledItemRef);
        if (styledItem == null) return null;

        // Parameter 1 is usually the list of styles
        Object styleRefObj = styledItem.getParameter(1);
        // The style list must be a List here. A single bare reference yields null at this level,
        // while the nested levels wrap single references.
        if (!(styleRefObj instanceof List)) return null;

        List<Object> styleRefs = (List<Object>) styleRefObj;
        if (styleRefs.isEmpty()) return null;

        // List order decides the result: the first style that produces material information wins.
        for (Object styleRefObjItem : styleRefs) {
            if (!(styleRefObjItem instanceof String)) continue;

            String styleRef = (String) styleRefObjItem;
            STEPEntity style = entities.get(styleRef);
            if (style == null) continue;

            // Handle different types of style entities
            STEPMaterialInfo materialInfo = extractMaterialInfoFromStyle(style, entities);
            if (materialInfo != null) {
                return materialInfo;
            }
        }

        return null;
    }

    /**
     * Recursively extracts material information from various style entities
     */
    private static STEPMaterialInfo extractMaterialInfoFromStyle(STEPEntity styleEntity, Map<String, STEPEntity> entities) {
        String type = styleEntity.getType();

        if (type.equals("SURFACE_STYLE_USAGE")) {
            // Navigate to the SURFACE_SIDE_STYLE referenced by this usage
            Object sideStyleRefObj = styleEntity.getParameter(1);
            if (sideStyleRefObj instanceof String) {
                String sideStyleRef = (String) sideStyleRefObj;
                STEPEntity sideStyleEntity = entities.get(sideStyleRef);
                if (sideStyleEntity != null) {
                    return extractMaterialInfoFromStyle(sideStyleEntity, entities);
                }
            }
        } else if (type.equals("SURFACE_SIDE_STYLE")) {
            // Navigate to the SURFACE_STYLE_FILL_AREA referenced by this side style
            Object stylesObj = styleEntity.getParameter(1);
            // A non-String parameter, null included, becomes a one-element list whose entry the
            // loop skips.
            List<Object> styleRefs = stylesObj instanceof List ?
                (List<Object>) stylesObj : Collections.singletonList(stylesObj);

            for (Object styleRefObj : styleRefs) {
                if (styleRefObj instanceof String) {
                    String styleRef = (String) styleRefObj;
                    STEPEntity childStyleEntity = entities.get(styleRef);
                    if (childStyleEntity != null) {
                        // Look for SURFACE_STYLE_FILL_AREA or direct rendering properties
                        STEPMaterialInfo materialInfo = extractMaterialInfoFromStyle(childStyleEntity, entities);
                        // A child that yields nothing does not stop the loop; the next referenced
                        // style is tried.
                        if (materialInfo != null) {
                            return materialInfo;
                        }
                    }
                }
            }
        } else if (type.equals("SURFACE_STYLE_FILL_AREA")) {
            // Navigate to the FILL_AREA_STYLE referenced by this fill area style
            Object fillAreaStyleRefObj = styleEntity.getParameter(0);
            if (fillAreaStyleRefObj instanceof String) {
                String fillAreaStyleRef = (String) fillAreaStyleRefObj;
                STEPEntity fillAreaStyleEntity = entities.get(fillAreaStyleRef);
                if (fillAreaStyleEntity != null) {
                    // Look for FILL_AREA_STYLE_COLOUR within the fill area style
                    Object stylesObj = fillAreaStyleEntity.getParameter(1);
                    List<Object> styleRefs = stylesObj instanceof List ?
                        (List<Object>) stylesObj : Collections.singletonList(stylesObj);

                    for (Object styleRefObj : styleRefs) {
                        if (styleRefObj instanceof String) {
                            String styleRef = (String) styleRefObj;
                            STEPEntity styleEntityChild = entities.get(styleRef);
                            if (styleEntityChild != null) {
                                // The loop returns on the first child of either recognised type. A
                                // FILL_AREA_STYLE_COLOUR gives colour only, so transparency,
                                // specular and shininess keep their defaults. Children of other
                                // types are skipped.
                                if (styleEntityChild.getType().equals("FILL_AREA_STYLE_COLOUR")) {
                                    return extractMaterialInfoFromFillAreaStyleColour(styleEntityChild, entities);
                                } else if (styleEntityChild.getType().equals("SURFACE_STYLE_RENDERING")) {
                                    // Look for transparency in SURFACE_STYLE_RENDERING
                                    return extractMaterialInfoFromSurfaceStyleRendering(styleEntityChild, entities);
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("SURFACE_STYLE_RENDERING")) {
            // Handle direct surface style rendering (which may contain transparency info)
            return extractMaterialInfoFromSurfaceStyleRendering(styleEntity, entities);
        } else if (type.equals("PRESENTATION_STYLE_ASSIGNMENT")) {
            // Parameter 0 lists the styles; the first that yields a material wins.
            List<Object> styleRefs = styleEntity.getListParameter(0);
            for (Object styleRefObj : styleRefs == null ? Collections.emptyList() : styleRefs) {
                STEPEntity child = styleRefObj instanceof String ? entities.get((String) styleRefObj) : null;
                STEPMaterialInfo materialInfo = child == null ? null : extractMaterialInfoFromStyle(child, entities);
                if (materialInfo != null) return materialInfo;
            }
        }

        return null;
    }

    /**
     * Extracts material information from a SURFACE_STYLE_RENDERING entity.
     * STEP structure: SURFACE_STYLE_RENDERING('',(#surface_colour),transparency,...)
     * Where transparency is a REAL value (0-1) stored directly as a parameter
     *
     * @param renderingEntity The SURFACE_STYLE_RENDERING entity
     * @param entities Map of all STEP entities
     * @return STEPMaterialInfo containing the material properties, or null if none found
     */
    private static STEPMaterialInfo extractMaterialInfoFromSurfaceStyleRendering(STEPEntity renderingEntity, Map<String, STEPEntity> entities) {
        // Extract the surface colour reference (parameter 1)
        Object surfaceColourRefObj = renderingEntity.getParameter(1);
        // The surface colour must be a direct COLOUR_RGB reference. If it is not, the whole
        // rendering entity yields no material, including its transparency.
        if (!(surfaceColourRefObj instanceof String)) return null;

        STEPEntity surfaceColourEntity = entities.get((String) surfaceColourRefObj);
        if (surfaceColourEntity == null || !surfaceColourEntity.getType().equals("COLOUR_RGB")) return null;

        // Parameter 0 is skipped and red, green and blue are read from parameters 1 to 3. Each
        // must be a numeric String. Otherwise the cast or Float.parseFloat throws instead of
        // returning null.
        float r = Float.parseFloat((String) surfaceColourEntity.getParameter(1));
        float g = Float.parseFloat((String) surfaceColourEntity.getParameter(2));
        float b = Float.parseFloat((String) surfaceColourEntity.getParameter(3));

        RGBColor diffuseColor = new RGBColor(r, g, b);

        // Extract transparency directly as a REAL value from parameter 2, which the standard
        // entity does not have: then the surface is opaque.
        Object transparencyObj = renderingEntity.getParameter(2);
        float transparency = transparencyObj instanceof String ? Float.parseFloat((String) transparencyObj) : 0.0f;

        // Extract specular properties from SURFACE_STYLE_RENDERING
        RGBColor specularColor = new RGBColor(0.0f, 0.0f, 0.0f); // Default to black
        // The specular colour is optional. Anything that is not a reference to a COLOUR_RGB leaves
        // it black.
        Object specularColourRefObj = renderingEntity.getParameter(7); // Specular colour reference
        if (specularColourRefObj instanceof String) {
            STEPEntity specularColourEntity = entities.get((String) specularColourRefObj);
            if (specularColourEntity != null && specularColourEntity.getType().equals("COLOUR_RGB")) {
                float sr = Float.parseFloat((String) specularColourEntity.getParameter(1));
                float sg = Float.parseFloat((String) specularColourEntity.getParameter(2));
                float sb = Float.parseFloat((String) specularColourEntity.getParameter(3));
                specularColor = new RGBColor(sr, sg, sb);
            }
        }

        float shininess = 0.0f; // Default shininess
        Object specularHighlightObj = renderingEntity.getParameter(8); // Specular highlight reference
        if (specularHighlightObj instanceof String) {
            STEPEntity specularHighlightEntity = entities.get((String) specularHighlightObj);
            if (specularHighlightEntity != null) {
                // Could be SPECULAR_EXPONENT or PARAMETER_VALUE type
                String type = specularHighlightEntity.getType();
                // Both accepted types hold the exponent in parameter 0. Any other type leaves
                // shininess at 0.
                if (type.equals("SPECULAR_EXPONENT")) {
                    shininess = Float.parseFloat((String) specularHighlightEntity.getParameter(0));
                } else if (type.equals("PARAMETER_VALUE")) {
                    shininess = Float.parseFloat((String) specularHighlightEntity.getParameter(0));
                }
            }
        }

        // The material is identified by the surface colour's id, so the texture name follows the
        // colour, not the rendering entity.
        STEPMaterialInfo materialInfo = new STEPMaterialInfo(diffuseColor, surfaceColourEntity.getId(), surfaceColourEntity);
        materialInfo.transparency = transparency;
        materialInfo.specularColor = specularColor;
        materialInfo.shininess = shininess;
        return materialInfo;
    }

    /**
     * Finds a STYLED_ITEM that references a specific geometric entity
     * Searches through the entity hierarchy to find styling information
     */
    private static String findStyledItem(String entityId, Map<String, STEPEntity> entities) {
        // Each call starts with a fresh visited set, so every face search in getFaceMaterials
        // walks the graph again from scratch.
        Set<String> visited = new HashSet<>();
        return findStyledItemRecursive(entityId, entities, visited);
    }

    /**
     * Recursively searches for styling information in the entity hierarchy
     */
    private static String findStyledItemRecursive(String entityId, Map<String, STEPEntity> entities, Set<String> visited) {
        // The visited set stops reference cycles. It also means an entity reached once is not
        // searched again through another path.
        if (visited.contains(entityId)) {
            return null; // Avoid infinite recursion
        }
        visited.add(entityId);

        // Check if this entity itself has a styled item
        for (STEPEntity entity : entities.values()) {
            // Every node visited rescans the whole entity map, so the cost grows as visited nodes
            // times map size. If several STYLED_ITEMs point at the same id, map iteration order
            // decides which one is returned.
            if (entity.getType().equals("STYLED_ITEM")) {
                // The item must be a single reference in parameter 2. A STYLED_ITEM whose item is
                // held any other way never matches.
                Object itemRefObj = entity.getParameter(2); // Parameter 2 is usually the item reference
                if (itemRefObj instanceof String) {
                    String itemRef = (String) itemRefObj;
                    if (itemRef.equals(entityId)) {
                        return entity.getId();
                    }
                }
            }
        }

        // Look in the entity's parameters for references to other entities
        STEPEntity currentEntity = entities.get(entityId);
        if (currentEntity != null) {
            // Every String parameter is followed as a possible reference, including names and
            // other plain strings. Those miss in the map and end at once. The search walks down
            // from the shape through its references, so a STYLED_ITEM attached to a shell, face or
            // other sub-entity is returned for the shape as a whole.
            for (int i = 0; i < currentEntity.getParameters().size(); i++) {
                Object param = currentEntity.getParameter(i);

                if (param instanceof String) {
                    String refId = (String) param;
                    String result = findStyledItemRecursive(refId, entities, visited);
                    if (result != null) {
                        return result;
                    }
                } else if (param instanceof List) {
                    // Only one level of list is entered. Strings inside nested lists are not
                    // followed.
                    List<Object> paramList = (List<Object>) param;
                    for (Object item : paramList) {
                        if (item instanceof String) {
                            String refId = (String) item;
                            String result = findStyledItemRecursive(refId, entities, visited);
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Detects face-by-face materials in the STEP file
     * This function looks for styling information at the face level
     */
    private static Map<String, STEPMaterialInfo> getFaceMaterials(STEPEntity shapeEntity, Map<String, STEPEntity> entities) {
        // Keys are face ids, and a face with no usable style is left out. An empty result sends
        // the caller back to shape-level styling.
        Map<String, STEPMaterialInfo> faceMaterials = new HashMap<>();
        List<String> faceRefs = new ArrayList<>();

        // Handle different types of shape entities
        if (shapeEntity.getType().equals("MANIFOLD_SOLID_BREP")) {
            // Get the CLOSED_SHELL from the MANIFOLD_SOLID_BREP (parameter 0 is the name)
            String shellRef = (String) shapeEntity.getParameter(1);
            // Parameter 1 is cast to String directly. A non-String value throws here rather than
            // being skipped.
            STEPEntity shellEntity = entities.get(shellRef);

            if (shellEntity != null && shellEntity.getType().equals("CLOSED_SHELL")) {
                // Face references are read from parameter 1 of the shell, and non-String entries
                // are ignored.
                List<Object> faceList = shellEntity.getListParameter(1);
                if (faceList != null) {
                    for (Object faceRefObj : faceList) {
                        if (faceRefObj instanceof String) {
                            String faceRef = (String) faceRefObj;
                            faceRefs.add(faceRef);
                        }
                    }
                }
            }
        } else if (shapeEntity.getType().equals("ADVANCED_BREP_SHAPE_REPRESENTATION")) {
            // Get the MANIFOLD_SOLID_BREP from the ADVANCED_BREP_SHAPE_REPRESENTATION
            List<Object> items = shapeEntity.getListParameter(1);
            if (items != null) {
                for (Object itemRefObj : items) {
                    if (itemRefObj instanceof String) {
                        String itemRef = (String) itemRefObj;
                        STEPEntity itemEntity = entities.get(itemRef);

                        // Only MANIFOLD_SOLID_BREP items contribute. A face shared by two solids
                        // keeps the material found last.
                        if (itemEntity != null && itemEntity.getType().equals("MANIFOLD_SOLID_BREP")) {
                            // Recursively process the MANIFOLD_SOLID_BREP
                            Map<String, STEPMaterialInfo> itemFaceMaterials = getFaceMaterials(itemEntity, entities);
                            faceMaterials.putAll(itemFaceMaterials);
                        }
                    }
                }
            }
        } else if (shapeEntity.getType().equals("FACETED_BREP")) {
            // Get the CLOSED_SHELL or OPEN_SHELL from the FACETED_BREP
            String shellRef = (String) shapeEntity.getParameter(1);
            STEPEntity shellEntity = entities.get(shellRef);

            // Unlike MANIFOLD_SOLID_BREP, this branch accepts open shells as well as closed ones.
            if (shellEntity != null && (shellEntity.getType().equals("CLOSED_SHELL") || shellEntity.getType().equals("OPEN_SHELL"))) {
                List<Object> faceList = shellEntity.getListParameter(1);
                if (faceList != null) {
                    for (Object faceRefObj : faceList) {
                        if (faceRefObj instanceof String) {
                            String faceRef = (String) faceRefObj;
                            faceRefs.add(faceRef);
                        }
                    }
                }
            }
        }

        // For each face, check if it has a styled item
        for (String faceRef : faceRefs) {
            // The face search also walks down into the face's own references, so a style on a
            // bound or surface counts for the face.
            String styledItemRef = findStyledItem(faceRef, entities);
            if (styledItemRef != null) {
                STEPMaterialInfo materialInfo = extractMaterialInfo(styledItemRef, entities);
                if (materialInfo != null) {
                    faceMaterials.put(faceRef, materialInfo);
                }
            }
        }

        return faceMaterials;
    }

    /**
     * Extracts RGB color from FILL_AREA_STYLE_COLOUR
     */
    private static STEPMaterialInfo extractMaterialInfoFromFillAreaStyleColour(STEPEntity fillAreaStyleColourEntity, Map<String, STEPEntity> entities) {
        // The colour reference is read from parameter 1 and must point at a COLOUR_RGB. Any other
        // colour type yields null.
        Object fillColourRefObj = fillAreaStyleColourEntity.getParameter(1);
        if (!(fillColourRefObj instanceof String)) return null;

        String fillColourRef = (String) fillColourRefObj;
        STEPEntity colourEntity = entities.get(fillColourRef);
        if (colourEntity == null || !colourEntity.getType().equals("COLOUR_RGB")) return null;

        float r = Float.parseFloat((String) colourEntity.getParameter(1));
        float g = Float.parseFloat((String) colourEntity.getParameter(2));
        float b = Float.parseFloat((String) colourEntity.getParameter(3));

        RGBColor diffuseColor = new RGBColor(r, g, b);

        // The result carries the constructor defaults, so the texture built from it gets
        // specularity 0 and roughness 1.
        return new STEPMaterialInfo(diffuseColor, colourEntity.getId(), colourEntity);
    }
}
