/*
 * Simulates a cloud layer over an n by n terrain grid. observeTerrain only records target heights.
 * step eases terrain and lee drop toward their targets, then advects cloud base height, cover and
 * extra drift along a wind that is bent by slopes and sped up over high ground. Drop targets
 * change only in recomputeLee, so it must run after new observations or a change of direction
 * before the lee takes effect. shift scrolls every field when the grid moves, and reset restores
 * cloud state from the current terrain.
 */
package dev.belbenia.core;

import java.util.Arrays;

public final class FlowField {
  public final int n;
  public final float cell;
  public final float[] terrain;
  public final float[] validity;
  public final float[] drop;
  /**
   * Latest observed heights. terrain eases toward these, while recomputeLee reads them directly.
   */
  private final float[] terrainTarget;
  private final float[] dropTarget;
  /**
   * True once a cell has a finite height. Unknown cells get zero drop target and frozen terrain
   * and validity.
   */
  private final boolean[] known;
  /**
   * Largest terrain change per second, for example 3.2 in a 0.1 s step. LEE_RATE limits drop in
   * the same way.
   */
  private static final float TERRAIN_RATE = 32f;
  private static final float LEE_RATE = 64f;
  /**
   * centre, cover and both drift arrays are swapped with their next buffers on each step, so read
   * the field again rather than keeping an array reference.
   */
  public float[] centre;
  public float[] cover;
  private float[] nextCentre;
  private float[] nextCover;
  public float altitude = 190;
  public float density = 0.8f;
  public float speed = 18;
  public float direction = 90;
  public float evaporation = 85;
  public double time;
  public float mountainWind = 1;
  public float windRise = 160;
  public float[] driftX;
  public float[] driftZ;
  private float[] nextDriftX;
  private float[] nextDriftZ;


  /**
   * Smoothstep of height above 64 over the rise span. With terrain 144, windRise 160 and
   * mountainWind 1: rise is 0.5, so the multiplier is 1.5.
   */
  public float windMultiplier(int index) {
    float rise = Math.clamp((terrain[index] - 64) / Math.max(32, windRise), 0, 1);
    return 1 + mountainWind * rise * rise * (3 - 2 * rise); }

  public FlowField(int n, float cell) {
    this.n = n; this.cell = cell; int cells = n * n;
    terrain = new float[cells]; validity = new float[cells]; drop = new float[cells];
    terrainTarget = new float[cells]; dropTarget = new float[cells];
    known = new boolean[cells]; centre = new float[cells]; cover = new float[cells];
    nextCentre = new float[cells]; nextCover = new float[cells]; driftX = new float[cells];
    driftZ = new float[cells]; nextDriftX = new float[cells]; nextDriftZ = new float[cells];
    reset(); }

  /**
   * Rejects non-finite values. Returns true when the cell is new or its target differs from
   * before.
   */
  public boolean observeTerrain(int index, float value) {
    if (!Float.isFinite(value)) return false;
    boolean changed = !known[index] || terrainTarget[index] != value;
    terrainTarget[index] = value; known[index] = true; return changed; }

  public void clearTerrain() {
    Arrays.fill(terrain, 0); Arrays.fill(terrainTarget, 0); Arrays.fill(validity, 0);
    Arrays.fill(known, false); Arrays.fill(drop, 0); Arrays.fill(dropTarget, 0); reset(); }

  private static float approach(float current, float target, float maxStep) {
    return current + Math.clamp(target - current, -maxStep, maxStep); }

  /**
   * Validity gains 0.5 per second, so a cell reaches 1 after 2 s of known data. Drop also eases on
   * unknown cells, toward a target of 0.
   */
  private void settleTerrain(float dt) {
    for (int i = 0; i < n * n; i++) {
      if (known[i]) { terrain[i] = approach(terrain[i], terrainTarget[i], TERRAIN_RATE * dt);
        validity[i] = Math.min(1, validity[i] + dt * 0.5f); }
      drop[i] = approach(drop[i], dropTarget[i], LEE_RATE * dt); } }

  /**
   * centre sits at least 24 above the current terrain, so a reset after terrain has settled keeps
   * clouds above ground.
   */
  public void reset() {
    for (int i = 0; i < n * n; i++) {
      centre[i] = Math.max(altitude, terrain[i] + 24); cover[i] = density; driftX[i] = 0; driftZ[i] = 0; }
    time = 0;
  }

  private float sample(float[] field, float x, float y) {
    // Clamping to n-1.001 keeps x0 and y0 at most n-2, so the +1 and +n reads stay in bounds; with
    // n 64, x 70 reads columns 62 and 63. It needs n of at least 2.
    x = Math.clamp(x, 0, n - 1.001f); y = Math.clamp(y, 0, n - 1.001f);
    int x0 = (int) x, y0 = (int) y, i = y0 * n + x0;
    float tx = x - x0, ty = y - y0;
    return (field[i] * (1 - tx) + field[i + 1] * tx) * (1 - ty) +
           (field[i + n] * (1 - tx) + field[i + n + 1] * tx) * ty;
  }

  /**
   * Walks upwind one cell per step until it leaves the grid, keeping the highest known target.
   * drop = highest - own - 12, floored at 0; own 80 under a 120 peak gives 28.
   */
  public void recomputeLee() {
    var radians = Math.toRadians(direction);
    float dx = (float) Math.cos(radians), dy = (float) Math.sin(radians);
    for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
      int index = y * n + x;
      if (!known[index]) { dropTarget[index] = 0; continue; }
      float upwindHeight = terrainTarget[index];
      for (int distance = 1; distance < n; distance++) {
        float sx = x - dx * distance, sy = y - dy * distance;
        if (sx < 0 || sy < 0 || sx > n - 1 || sy > n - 1) break;
        int source = (int) sy * n + (int) sx;
        if (known[source]) upwindHeight = Math.max(upwindHeight, terrainTarget[source]);
      }
      dropTarget[index] = Math.max(0, upwindHeight - terrainTarget[index] - 12); }
  }

  public void step(float dt) {
    // dt is capped at 0.1, which bounds the traceback distance and easing per call.
    dt = Math.clamp(dt, 0, 0.1f); settleTerrain(dt); time += dt;
    var radians = Math.toRadians(direction);
    float baseX = (float)Math.cos(radians) * speed, baseY = (float)Math.sin(radians) * speed;
    for (int y=0;y<n;y++) for (int x=0;x<n;x++) {
      int i=y*n+x;
      // At the edges a clamped index reuses the cell itself, and the sum is still divided by
      // 2*cell.
      float gx=(terrain[y*n+Math.min(n-1,x+1)]-terrain[y*n+Math.max(0,x-1)])/(2*cell);
      float gy=(terrain[Math.min(n-1,y+1)*n+x]-terrain[Math.max(0,y-1)*n+x])/(2*cell);
      float multiplier = windMultiplier(i);
      float ux=baseX*multiplier, uy=baseY*multiplier;
      float uphill=Math.max(0,ux*gx+uy*gy);
      // lee runs from 0 to 1 as terrain rises from 60 below altitude to 30 above it; with altitude
      // 190, terrain 175 gives 0.5. The uphill part of the wind is then removed along the slope,
      // and the +0.2 keeps the divisor positive on flat ground.
      float norm=gx*gx+gy*gy, lee=Math.clamp((terrain[i]+60-altitude)/90,0,1);
      ux-=uphill*gx/(norm+0.2f)*lee*0.85f; uy-=uphill*gy/(norm+0.2f)*lee*0.85f;
      // Semi-Lagrangian step: values are sampled where the air came from. Sources outside the grid
      // take the default altitude and cover, and zero drift.
      float sx=x-ux*dt/cell, sy=y-uy*dt/cell;
      boolean lost=sx<0||sy<0||sx>n-1||sy>n-1;
      // Adds only the extra displacement from the multiplier; flat ground adds nothing.
      nextDriftX[i] = (lost?0:sample(driftX,sx,sy)) + baseX*(multiplier-1)*dt;
      nextDriftZ[i] = (lost?0:sample(driftZ,sx,sy)) + baseY*(multiplier-1)*dt;
      float target=Math.max(altitude-drop[i]*0.65f,terrain[i]+28);
      float oldHeight=lost?altitude:sample(centre,sx,sy);
      // Clouds rise toward the target at rate 3 but sink at 1.1 in strong lee (drop over 12), else
      // at 0.24.
      float rate=target>oldHeight?3f:(drop[i]>12?1.1f:0.24f);
      nextCentre[i]=Math.max(terrain[i]+12,oldHeight+(target-oldHeight)*(1-(float)Math.exp(-rate*dt)));
      // Drop equal to evaporation gives exp(-1), about 0.37, which lowers target cover and speeds
      // the cover change.
      float survive=(float)Math.exp(-Math.pow(drop[i]/evaporation,2));
      float covTarget=density*survive, oldCover=lost?covTarget:sample(cover,sx,sy);
      double covRate=0.08+(1-survive)*1.3;
      nextCover[i]=Math.max(0,oldCover+(covTarget-oldCover)*(1-(float)Math.exp(-covRate*dt)));
    }
    // Every read in the loop came from the current arrays, so no cell sees a neighbour updated in
    // the same step.
    var oldX=driftX; driftX=nextDriftX; nextDriftX=oldX;
    var oldZ=driftZ; driftZ=nextDriftZ; nextDriftZ=oldZ;
    var oldCentre=centre; centre=nextCentre; nextCentre=oldCentre; var oldCover=cover; cover=nextCover; nextCover=oldCover;
  }
  /** Scrolls every grid field by (dx, dz) cells; cells that come in from outside the grid are reset. */
  public void shift(int dx, int dz) {
    // Copies are taken first so that moved cells never read values already overwritten in this
    // pass. Source is (x+dx, y+dz), so dx 1 moves content toward lower x. time is unchanged.
    var oldTerrain=terrain.clone(); var oldValidity=validity.clone(); var oldCentre=centre.clone(); var oldCover=cover.clone();
    var oldDriftX=driftX.clone(); var oldDriftZ=driftZ.clone(); var oldTerrainTarget=terrainTarget.clone();
    var oldDrop=drop.clone(); var oldDropTarget=dropTarget.clone(); var oldKnown=known.clone();
    for(int y=0;y<n;y++) for(int x=0;x<n;x++) { int i=y*n+x; int sx=x+dx, sy=y+dz;
      // Incoming cells get centre at plain altitude, not reset's terrain+24 floor.
      if(sx<0||sy<0||sx>=n||sy>=n) { terrain[i]=0; terrainTarget[i]=0; known[i]=false; drop[i]=0; dropTarget[i]=0; validity[i]=0; centre[i]=altitude; cover[i]=density; driftX[i]=0; driftZ[i]=0; continue; }
      int old=sy*n+sx; terrain[i]=oldTerrain[old]; terrainTarget[i]=oldTerrainTarget[old]; known[i]=oldKnown[old]; drop[i]=oldDrop[old]; dropTarget[i]=oldDropTarget[old]; validity[i]=oldValidity[old];
      centre[i]=oldCentre[old]; cover[i]=oldCover[old]; driftX[i]=oldDriftX[old]; driftZ[i]=oldDriftZ[old]; } }

}
