/*
 * Declares STEP ISO 10303 support for the translator framework, reporting both import and export
 * as available and passing each request, with its parent window and scene, straight to the static
 * STEP importer or exporter.
 */
package brinetro.translators.step;

import brinetro.Scene;
import brinetro.Translator;
import brinetro.translators.step.exporter.STEPExporter;
import brinetro.translators.step.importer.STEPImporter;

import buoy.widget.BFrame;

/**
 * Translator implementation for STEP ISO 10303 file format
 */
public class STEPTranslator implements Translator {

    @Override
    public String getName() {
        return "STEP ISO 10303 (.step)";
    }

    @Override
    public boolean canImport() {
        return true;
    }

    @Override
    public boolean canExport() {
        return true;
    }

    @Override
    public void importFile(BFrame parent, Scene theScene) {
        // The class holds no fields, so each call depends only on the arguments passed through.
        STEPImporter.importFile(parent, theScene);
    }

    @Override
    public void exportFile(BFrame parent, Scene theScene) {
        STEPExporter.exportFile(parent, theScene);
    }
}
