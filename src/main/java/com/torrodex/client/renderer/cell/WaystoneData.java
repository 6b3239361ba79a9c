/*
 * Tracks which of a waystone's eight slots show a pointer or arrow and which gem glows, and
 * applies this to the waystone's loaded COLLADA model. setData decodes parallel arrays into one
 * WaystonePointerData per slot and marks the state for update. update can be called repeatedly: it
 * waits until the model wrapper has loaded, then shows only the meshes that match the slot flags
 * and rebuilds the pickable sub-units for slots with a pointer or arrow. The meshes' shouldRender
 * flags and the waystone's sub-pickable list are shared state written here.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;

import java.util.ArrayList;
import java.util.Map;

public class WaystoneData {
	private ColladaModel model;
	private boolean shouldUpdate;
	private String baseName;
	private String basePointerName;
	private String baseArrowName;
	private String baseRedGemName;
	private String baseBlueGemName;
	private String baseGreenGemName;
	private WaystonePointerData[] waystonePointers;
	final GroundItemCellRenderable waystone;

	public WaystoneData(GroundItemCellRenderable waystone) {
		this.shouldUpdate = true;
		this.baseName = "Waystone";
		this.basePointerName = "pointer0";
		this.baseArrowName = "pointerArrow0";
		this.baseRedGemName = "glowRed0";
		this.baseBlueGemName = "glowBlue0";
		this.baseGreenGemName = "glowGreen0";
		// Eight slots, each starting blank with an empty village and distance 0.
		this.waystonePointers = new WaystonePointerData[8];
		this.waystone = waystone;

		for (int i = 0; i < 8; ++i)
			this.waystonePointers[i] = new WaystonePointerData(false, false, false, false, false, "", 0);
	}

	public void setData(byte[] dirs, byte[] glows, String[] villages, int[] distances) {
		// Every slot is cleared first, so a slot not named in dirs ends up hidden.
		for (int i = 0; i < 8; ++i)
			this.waystonePointers[i] = new WaystonePointerData(false, false, false, false, false, "", 0);
		for (int i = 0; i < dirs.length; ++i) {
			// dirs gives the slot index 0 to 7, and the other arrays are read at the same index,
			// so each needs at least dirs.length entries. A later entry for the same slot replaces
			// an earlier one.
			int ptr = dirs[i];
			// Bit 0x10 selects an arrow instead of a pointer, and the low four bits choose a gem.
			// 0x12 gives an arrow with a blue gem, 0x01 a pointer with a red gem, and other low
			// values give no gem.
			boolean pointer = (glows[i] & 0x10) == 0;
			boolean arrow = (glows[i] & 0x10) != 0;
			boolean gemRed = (glows[i] & 0xF) == 1;
			boolean gemBlue = (glows[i] & 0xF) == 2;
			boolean gemGreen = (glows[i] & 0xF) == 3;
			String village = villages[i];
			int distance = distances[i];
			this.waystonePointers[ptr] = new WaystonePointerData(pointer, arrow, gemRed, gemBlue, gemGreen, village, distance);
		}
		this.shouldUpdate = true;
	}

	public void update() {
		if (this.shouldUpdate) {
			// The model is fetched once, only after the wrapper reports it loaded; until then
			// shouldUpdate stays set and each call retries.
			if (this.model == null && this.waystone.getModelWrapper() != null && this.waystone.getModelWrapper().isLoaded())
				this.model = ((AbstractColladaModelData) this.waystone.getModelWrapper().getModelData()).getModel();
			if (this.model != null) {
				this.calculate();
				this.shouldUpdate = false;
			}
		}
	}

	/**
	 * Reads the single character after base and subtracts 1, so "pointer03" with base "pointer0"
	 * gives slot 2. Returns -1 when base is absent. A non-digit there throws
	 * NumberFormatException, and a base at the very end of the name throws
	 * StringIndexOutOfBoundsException.
	 */
	private int getMeshValFromName(String name, String base) {
		int start = name.indexOf(base);
		if (start == -1) return -1;
		return Integer.parseInt(name.substring(start + base.length(), start + base.length() + 1)) - 1;
	}

	private void calculate() {
		// Hides every mesh first, so only the meshes matched below are drawn.
		this.reset();

		if (this.model.getGeometryArray() != null) {
			ColladaGeometry[] garray = this.model.getGeometryArray();
			for (int i = 0; i < garray.length; ++i) {
				TriangleMesh[] tmesh = garray[i].getTriangleMeshArray();
				if (tmesh != null) {
					for (int j = 0; j < tmesh.length; ++j) {
						String name = tmesh[j].getName();
						// The first matching test wins. The body mesh is always shown, and part
						// meshes only when their slot has that flag.
						if (name.contains(this.baseName))
							tmesh[j].shouldRender = true;
						else if (this.hasPointer(name))
							tmesh[j].shouldRender = true;
						else if (this.hasArrow(name))
							tmesh[j].shouldRender = true;
						else if (this.hasRedGem(name))
							tmesh[j].shouldRender = true;
						else if (this.hasBlueGem(name))
							tmesh[j].shouldRender = true;
						else if (this.hasGreenGem(name))
							tmesh[j].shouldRender = true;
					}
				}
			}
		}

		// Replaced on every recalculation. Each sub-selection whose slot shows a pointer or arrow
		// becomes a pickable unit carrying its name, slot index and getHPos value.
		waystone.subPickableUnitList = new ArrayList<>();
		if (this.waystone.model.getModelData() != null && this.waystone.model.getModelData() instanceof AbstractColladaModelData) {
			AbstractColladaModelData colladaModelData = (AbstractColladaModelData) this.waystone.model.getModelData();
			if (colladaModelData.getModel().subSelectionProperties != null)
				for (Map.Entry<String, Integer> subSelection : colladaModelData.getModel().subSelectionProperties.entrySet()) {
					String name = subSelection.getKey();
					int id = subSelection.getValue();
					int ptr = getMeshValFromName(name, this.basePointerName);
					if (this.waystonePointers[ptr].getPointer() || this.waystonePointers[ptr].getArrow())
						this.waystone.subPickableUnitList.add(new SubPickableUnit(CellRenderable.getWorld(), this.waystone, this.waystone.model, name, ptr, (int) this.waystone.getHPos()));
				}
		}
	}

	private boolean hasPointer(String name) {
		int ptr = this.getMeshValFromName(name, this.basePointerName);
		// The slot index must be non-negative before the array is read; the arrow and gem tests
		// below follow the same pattern.
		return ptr >= 0 && name.contains(this.basePointerName) && this.waystonePointers[ptr].getPointer();
	}

	private boolean hasArrow(String name) {
		int ptr = this.getMeshValFromName(name, this.baseArrowName);
		return ptr >= 0 && name.contains(this.baseArrowName) && this.waystonePointers[ptr].getArrow();
	}

	private boolean hasRedGem(String name) {
		int ptr = this.getMeshValFromName(name, this.baseRedGemName);
		return ptr >= 0 && name.contains(this.baseRedGemName) && this.waystonePointers[ptr].getGemRed();
	}

	private boolean hasBlueGem(String name) {
		int ptr = this.getMeshValFromName(name, this.baseBlueGemName);
		return ptr >= 0 && name.contains(this.baseBlueGemName) && this.waystonePointers[ptr].getGemBlue();
	}

	private boolean hasGreenGem(String name) {
		int ptr = this.getMeshValFromName(name, this.baseGreenGemName);
		return ptr >= 0 && name.contains(this.baseGreenGemName) && this.waystonePointers[ptr].getGemGreen();
	}

	private void reset() {
		if (this.model.getGeometryArray() != null) {
			ColladaGeometry[] garray = this.model.getGeometryArray();
			for (int i = 0; i < garray.length; ++i) {
				TriangleMesh[] tmesh = garray[i].getTriangleMeshArray();
				if (tmesh != null)
					for (int j = 0; j < tmesh.length; ++j)
						tmesh[j].shouldRender = false;
			}
		}
	}

	/**
	 * These getters take the slot index 0 to 7 as set by setData.
	 */
	public String getVillage(int pointer) {
		return this.waystonePointers[pointer].getVillage();
	}

	public int getDistance(int pointer) {
		return this.waystonePointers[pointer].getDistance();
	}

	public boolean getRedGem(int pointer) {
		return this.waystonePointers[pointer].getGemRed();
	}

	public boolean getBlueGem(int pointer) {
		return this.waystonePointers[pointer].getGemBlue();
	}

	public boolean getGreenGem(int pointer) {
		return this.waystonePointers[pointer].getGemGreen();
	}
}
