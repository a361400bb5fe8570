/*
 * Exercises FlowField directly on tiny grids, with no bridge or world. It covers the lee drop and
 * cover behind a ridge, shifting the grid, and the terrain wind multiplier.
 */
package dev.belbenia.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FlowFieldTest {
    @Test
    void leeDropAndCoverThinningAtADropEqualToEvaporation() {
        FlowField flow = new FlowField(4, 16);
        flow.direction = 0;
        flow.speed = 0;
        flow.density = 1;
        flow.evaporation = 38;
        // Wind to +X: column 0 at 150 lies upwind of column 1 at 100.
        for (int row = 0; row < 4; row++) { flow.observeTerrain(row * 4, 150); flow.observeTerrain(row * 4 + 1, 100); }
        flow.recomputeLee();
        for (int step = 0; step < 200; step++) flow.step(.1f);
        // Cell 5, row 1 column 1, lies in the lee. Its cover of e^-1 matches exp(-drop /
        // evaporation) with both at 38 and density 1.
        assertEquals(38, flow.drop[5], 1e-4);
        // Cell 4 is in column 0 with nothing upwind, so it has no drop.
        assertEquals(0, flow.drop[4]);
        assertEquals(Math.exp(-1), flow.cover[5], 1e-3);
    }

    @Test
    void shiftKeepsTheCellsItMovesAndResetsThoseComingIn() {
        FlowField flow = new FlowField(4, 16);
        flow.observeTerrain(5, 80);
        for (int step = 0; step < 10; step++) flow.step(.1f);
        float terrain = flow.terrain[5], centre = flow.centre[5], validity = flow.validity[5];
        // shift(1, 0) moves every cell one column toward lower x: cell 5 arrives at 4, and cell 7
        // at the open edge starts over.
        flow.shift(1, 0);
        assertArrayEquals(new float[] {terrain, centre, validity}, new float[] {flow.terrain[4], flow.centre[4], flow.validity[4]});
        // Incoming cells get terrain 0, the centre at the flow altitude, cover at the density, and
        // validity 0.
        assertArrayEquals(new float[] {0, flow.altitude, flow.density, 0}, new float[] {flow.terrain[7], flow.centre[7], flow.cover[7], flow.validity[7]});
    }

    @Test
    void windMultiplierRisesWithTerrain() {
        FlowField flow = new FlowField(2, 16);
        flow.terrain[0] = 144;
        flow.terrain[1] = 40;
        flow.terrain[2] = 80;
        // Terrain 144 gives 1.5 and 40 gives 1. Raising windRise to 10 lets 80 reach 1.5 as well.
        assertArrayEquals(new float[] {1.5f, 1}, new float[] {flow.windMultiplier(0), flow.windMultiplier(1)}, 1e-6f);
        flow.windRise = 10;
        assertEquals(1.5f, flow.windMultiplier(2), 1e-6f);
    }
}
