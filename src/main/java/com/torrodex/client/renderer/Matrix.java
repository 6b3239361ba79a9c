/*
 * Stores a 4x4 float matrix in a 16-entry FloatBuffer laid out column by column, so entries 12, 13
 * and 14 hold the translation. Builders overwrite all sixteen entries from quaternions, Euler
 * angles, COLLADA or vecmath matrices, projections and pick regions, while modifiers rewrite only
 * chosen entries in place. Most builders and modifiers return this so calls can be chained. Every
 * method leaves the buffer position at 0 if it was 0 on entry, and the relative-put builders rely
 * on that to start writing at entry 0. The native buffer is freed by delete, or by finalize when
 * the object is collected, and after that the matrix cannot be used.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;

/**
 * Convenience class providing general matrix functions.
 */
public class Matrix
{
    /**
     * Column-major identity. identity() and createIdentity copy from this array each time they
     * run.
     */
    public static final float identityArray[] =
                                          {
                                              1f, 0f, 0f, 0f,
                                              0f, 1f, 0f, 0f,
                                              0f, 0f, 1f, 0f,
                                              0f, 0f, 0f, 1f
                                          };
    /**
     * Declared after identityArray because static fields initialise in text order. If it came
     * first, the constructor would receive a null array. This single instance is shared by every
     * caller of staticIdentity.
     */
    public static final Matrix identityMatrix = new Matrix(identityArray);

    /**
     * Entry col * 4 + row, so 12, 13 and 14 are the translation x, y and z. The position stays at
     * 0 between calls because the builders write with relative puts that start from the current
     * position.
     */
    private FloatBuffer        buffer         = BufferUtil.newFloatBuffer( 16 );

    public Matrix()
    {
        // Does not load identity; the entries are whatever BufferUtil.newFloatBuffer provides.
        buffer.rewind();
    }
    
    public Matrix(float[] arr)
    {
    	// Copies arr from entry 0 onward. An array longer than 16 throws BufferOverflowException,
    	// and a shorter one leaves the remaining entries untouched.
    	buffer.put(arr);
    	buffer.rewind();
    }

    public Matrix(Matrix m)
    {
    	// The relative put copies the source's remaining floats, so m must be at position 0. Both
    	// buffers are then rewound so that neither is left at position 16.
    	buffer.put(m.getBuffer());
    	buffer.rewind();
    	m.getBuffer().rewind();
    }

    public final void delete()
    {
        // After delete the field is null, and any other method would throw NullPointerException.
        // The null check lets delete run a second time, as finalize does, without deallocating
        // twice.
        if( buffer != null )
        {
            BufferUtil.deallocate( buffer );
        }
        buffer = null;
    }

    public final FloatBuffer getBuffer()
    {
        // Returns the live storage, not a copy. A caller that moves its position must rewind it,
        // because the relative-put methods assume position 0.
        return buffer;
    }

    public final Matrix set( Matrix mat )
    {
        // A null source resets this matrix to identity instead of throwing.
        if( mat == null )
        {
            identity();
        }
        else
        {
            // Copies all 16 floats from mat, then rewinds both buffers so each is back at position
            // 0.
            buffer.put( mat.buffer );
            buffer.rewind();
            mat.buffer.rewind();
        }
        return this;
    }

    public final Matrix set(float[] mat)
    {
        // As in set(Matrix), null loads identity. A non-null array follows the same length rules
        // as the float[] constructor.
        if( mat == null )
        {
            identity();
        }
        else
        {
            buffer.put( mat );
            buffer.rewind();
        }
        return this;
    }

    public final Matrix identity()
    {
        buffer.put( identityArray );
        buffer.rewind();
        return this;
    }

    public final Matrix transpose()
    {
        for( int y = 0 ; y < 4 ; y++ )
        {
            for( int x = 0 ; x < 4 ; x++ )
            {
                // Only entries above the diagonal (x > y) trigger a swap, so each pair is
                // exchanged once. Visiting both halves would swap each pair twice and restore the
                // original. For x = 1, y = 0, src is 1 (row 1, column 0) and dst is 4 (row 0,
                // column 1).
                if( x > y )
                {
                    // transpose at x,y and y,x
                    int src = x + y * 4;
                    int dst = y + x * 4;
                    float tmp = buffer.get( src );
                    buffer.put( src, buffer.get( dst ) );
                    buffer.put( dst, tmp );
                }
            }
        }
        buffer.rewind();
        return this;
    }

// CHECKSTYLE:OFF
    public final Matrix invert( Matrix dst )
    {
        // Method: inv(A) = adj(A)/det(A)
        float[] inv = new float[ 16 ];
        // Each inv entry is a signed 3x3 cofactor of the source, stored transposed so that the
        // array holds the adjugate. All sixteen are computed into this temporary array before dst
        // is touched, so dst may be this same matrix.
        inv[ 0 ] = buffer.get( 5 ) * buffer.get( 10 ) * buffer.get( 15 ) - buffer.get( 5 ) * buffer.get( 11 ) * buffer.get( 14 )
                   - buffer.get( 9 ) * buffer.get( 6 ) * buffer.get( 15 ) + buffer.get( 9 ) * buffer.get( 7 ) * buffer.get( 14 )
                   + buffer.get( 13 ) * buffer.get( 6 ) * buffer.get( 11 ) - buffer.get( 13 ) * buffer.get( 7 ) * buffer.get( 10 );
        inv[ 4 ] = -buffer.get( 4 ) * buffer.get( 10 ) * buffer.get( 15 ) + buffer.get( 4 ) * buffer.get( 11 ) * buffer.get( 14 )
                   + buffer.get( 8 ) * buffer.get( 6 ) * buffer.get( 15 ) - buffer.get( 8 ) * buffer.get( 7 ) * buffer.get( 14 )
                   - buffer.get( 12 ) * buffer.get( 6 ) * buffer.get( 11 ) + buffer.get( 12 ) * buffer.get( 7 ) * buffer.get( 10 );
        inv[ 8 ] = buffer.get( 4 ) * buffer.get( 9 ) * buffer.get( 15 ) - buffer.get( 4 ) * buffer.get( 11 ) * buffer.get( 13 )
                   - buffer.get( 8 ) * buffer.get( 5 ) * buffer.get( 15 ) + buffer.get( 8 ) * buffer.get( 7 ) * buffer.get( 13 )
                   + buffer.get( 12 ) * buffer.get( 5 ) * buffer.get( 11 ) - buffer.get( 12 ) * buffer.get( 7 ) * buffer.get( 9 );
        inv[ 12 ] = -buffer.get( 4 ) * buffer.get( 9 ) * buffer.get( 14 ) + buffer.get( 4 ) * buffer.get( 10 ) * buffer.get( 13 )
                    + buffer.get( 8 ) * buffer.get( 5 ) * buffer.get( 14 ) - buffer.get( 8 ) * buffer.get( 6 ) * buffer.get( 13 )
                    - buffer.get( 12 ) * buffer.get( 5 ) * buffer.get( 10 ) + buffer.get( 12 ) * buffer.get( 6 ) * buffer.get( 9 );
        inv[ 1 ] = -buffer.get( 1 ) * buffer.get( 10 ) * buffer.get( 15 ) + buffer.get( 1 ) * buffer.get( 11 ) * buffer.get( 14 )
                   + buffer.get( 9 ) * buffer.get( 2 ) * buffer.get( 15 ) - buffer.get( 9 ) * buffer.get( 3 ) * buffer.get( 14 )
                   - buffer.get( 13 ) * buffer.get( 2 ) * buffer.get( 11 ) + buffer.get( 13 ) * buffer.get( 3 ) * buffer.get( 10 );
        inv[ 5 ] = buffer.get( 0 ) * buffer.get( 10 ) * buffer.get( 15 ) - buffer.get( 0 ) * buffer.get( 11 ) * buffer.get( 14 )
                   - buffer.get( 8 ) * buffer.get( 2 ) * buffer.get( 15 ) + buffer.get( 8 ) * buffer.get( 3 ) * buffer.get( 14 )
                   + buffer.get( 12 ) * buffer.get( 2 ) * buffer.get( 11 ) - buffer.get( 12 ) * buffer.get( 3 ) * buffer.get( 10 );
        inv[ 9 ] = -buffer.get( 0 ) * buffer.get( 9 ) * buffer.get( 15 ) + buffer.get( 0 ) * buffer.get( 11 ) * buffer.get( 13 )
                   + buffer.get( 8 ) * buffer.get( 1 ) * buffer.get( 15 ) - buffer.get( 8 ) * buffer.get( 3 ) * buffer.get( 13 )
                   - buffer.get( 12 ) * buffer.get( 1 ) * buffer.get( 11 ) + buffer.get( 12 ) * buffer.get( 3 ) * buffer.get( 9 );
        inv[ 13 ] = buffer.get( 0 ) * buffer.get( 9 ) * buffer.get( 14 ) - buffer.get( 0 ) * buffer.get( 10 ) * buffer.get( 13 )
                    - buffer.get( 8 ) * buffer.get( 1 ) * buffer.get( 14 ) + buffer.get( 8 ) * buffer.get( 2 ) * buffer.get( 13 )
                    + buffer.get( 12 ) * buffer.get( 1 ) * buffer.get( 10 ) - buffer.get( 12 ) * buffer.get( 2 ) * buffer.get( 9 );
        inv[ 2 ] = buffer.get( 1 ) * buffer.get( 6 ) * buffer.get( 15 ) - buffer.get( 1 ) * buffer.get( 7 ) * buffer.get( 14 )
                   - buffer.get( 5 ) * buffer.get( 2 ) * buffer.get( 15 ) + buffer.get( 5 ) * buffer.get( 3 ) * buffer.get( 14 )
                   + buffer.get( 13 ) * buffer.get( 2 ) * buffer.get( 7 ) - buffer.get( 13 ) * buffer.get( 3 ) * buffer.get( 6 );
        inv[ 6 ] = -buffer.get( 0 ) * buffer.get( 6 ) * buffer.get( 15 ) + buffer.get( 0 ) * buffer.get( 7 ) * buffer.get( 14 )
                   + buffer.get( 4 ) * buffer.get( 2 ) * buffer.get( 15 ) - buffer.get( 4 ) * buffer.get( 3 ) * buffer.get( 14 )
                   - buffer.get( 12 ) * buffer.get( 2 ) * buffer.get( 7 ) + buffer.get( 12 ) * buffer.get( 3 ) * buffer.get( 6 );
        inv[ 10 ] = buffer.get( 0 ) * buffer.get( 5 ) * buffer.get( 15 ) - buffer.get( 0 ) * buffer.get( 7 ) * buffer.get( 13 )
                    - buffer.get( 4 ) * buffer.get( 1 ) * buffer.get( 15 ) + buffer.get( 4 ) * buffer.get( 3 ) * buffer.get( 13 )
                    + buffer.get( 12 ) * buffer.get( 1 ) * buffer.get( 7 ) - buffer.get( 12 ) * buffer.get( 3 ) * buffer.get( 5 );
        inv[ 14 ] = -buffer.get( 0 ) * buffer.get( 5 ) * buffer.get( 14 ) + buffer.get( 0 ) * buffer.get( 6 ) * buffer.get( 13 )
                    + buffer.get( 4 ) * buffer.get( 1 ) * buffer.get( 14 ) - buffer.get( 4 ) * buffer.get( 2 ) * buffer.get( 13 )
                    - buffer.get( 12 ) * buffer.get( 1 ) * buffer.get( 6 ) + buffer.get( 12 ) * buffer.get( 2 ) * buffer.get( 5 );
        inv[ 3 ] = -buffer.get( 1 ) * buffer.get( 6 ) * buffer.get( 11 ) + buffer.get( 1 ) * buffer.get( 7 ) * buffer.get( 10 )
                   + buffer.get( 5 ) * buffer.get( 2 ) * buffer.get( 11 ) - buffer.get( 5 ) * buffer.get( 3 ) * buffer.get( 10 )
                   - buffer.get( 9 ) * buffer.get( 2 ) * buffer.get( 7 ) + buffer.get( 9 ) * buffer.get( 3 ) * buffer.get( 6 );
        inv[ 7 ] = buffer.get( 0 ) * buffer.get( 6 ) * buffer.get( 11 ) - buffer.get( 0 ) * buffer.get( 7 ) * buffer.get( 10 )
                   - buffer.get( 4 ) * buffer.get( 2 ) * buffer.get( 11 ) + buffer.get( 4 ) * buffer.get( 3 ) * buffer.get( 10 )
                   + buffer.get( 8 ) * buffer.get( 2 ) * buffer.get( 7 ) - buffer.get( 8 ) * buffer.get( 3 ) * buffer.get( 6 );
        inv[ 11 ] = -buffer.get( 0 ) * buffer.get( 5 ) * buffer.get( 11 ) + buffer.get( 0 ) * buffer.get( 7 ) * buffer.get( 9 )
                    + buffer.get( 4 ) * buffer.get( 1 ) * buffer.get( 11 ) - buffer.get( 4 ) * buffer.get( 3 ) * buffer.get( 9 )
                    - buffer.get( 8 ) * buffer.get( 1 ) * buffer.get( 7 ) + buffer.get( 8 ) * buffer.get( 3 ) * buffer.get( 5 );
        inv[ 15 ] = buffer.get( 0 ) * buffer.get( 5 ) * buffer.get( 10 ) - buffer.get( 0 ) * buffer.get( 6 ) * buffer.get( 9 )
                    - buffer.get( 4 ) * buffer.get( 1 ) * buffer.get( 10 ) + buffer.get( 4 ) * buffer.get( 2 ) * buffer.get( 9 )
                    + buffer.get( 8 ) * buffer.get( 1 ) * buffer.get( 6 ) - buffer.get( 8 ) * buffer.get( 2 ) * buffer.get( 5 );

        // Expands along column 0 (entries 0 to 3) and reuses the cofactors already held in inv[0],
        // inv[4], inv[8] and inv[12].
        float det = buffer.get( 0 ) * inv[ 0 ] + buffer.get( 1 ) * inv[ 4 ] + buffer.get( 2 ) * inv[ 8 ] + buffer.get( 3 ) * inv[ 12 ];

        // Only an exactly zero determinant is caught. In that case dst is left unchanged and this
        // is returned instead of dst, which lets a caller detect the singular case when dst is a
        // different object. A near-singular matrix passes this check and produces very large
        // entries.
        if( det == 0 )
        {
            return this;
        }

        // Takes the reciprocal once so the loop multiplies instead of dividing sixteen times.
        det = 1.0f / det;

        FloatBuffer ds = dst.getBuffer();

        for( int i = 0 ; i < 16 ; i++ )
        {
            // Absolute puts do not move dst's position, and the rewind below resets it to 0.
            ds.put( i, inv[ i ] * det );
        }
        ds.rewind();
        return dst;
    }

// CHECKSTYLE:ON

    public final Matrix clearTranslation()
    {
        // Zeroes the x, y and z of column 3 and sets its w to 1. The upper 3x3 rotation and scale
        // stay as they were.
        buffer.put( 12, 0 );
        buffer.put( 13, 0 );
        buffer.put( 14, 0 );
        buffer.put( 15, 1 );
        buffer.rewind();
        return this;
    }

    public final Matrix clearTranslationXZ()
    {
        // Keeps entry 13, the y translation, and clears only x and z.
        buffer.put( 12, 0 );
        buffer.put( 14, 0 );
        buffer.put( 15, 1 );
        buffer.rewind();
        return this;
    }

    public final Matrix setTranslation( float x, float y, float z )
    {
        // Only column 3 changes, so any rotation and scale in the upper 3x3 is kept.
        buffer.put( 12, x );
        buffer.put( 13, y );
        buffer.put( 14, z );
        buffer.put( 15, 1 );
        buffer.rewind();
        return this;
    }

    public final void get( float[] arr )
    {
        // The relative get copies the first arr.length entries, and an array longer than 16 throws
        // BufferUnderflowException. The rewind returns the position to 0 for later calls.
        buffer.get( arr );
        buffer.rewind();
    }

    public final Matrix fromColladaMatrixRotation( Matrix4f mat )
    {
        // Writes go in column order: m00, m10 and m20 fill entries 0 to 2, so the second digit of
        // each field picks the destination column. The translation column and the bottom row are
        // forced to 0, 0, 0, 1, so only the 3x3 part is kept.
        buffer.put( mat.m00 );
        buffer.put( mat.m10 );
        buffer.put( mat.m20 );
        buffer.put( 0 );
        buffer.put( mat.m01 );
        buffer.put( mat.m11 );
        buffer.put( mat.m21 );
        buffer.put( 0 );
        buffer.put( mat.m02 );
        buffer.put( mat.m12 );
        buffer.put( mat.m22 );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( 1 );
        buffer.rewind();
        return this;
    }

    public final Matrix fromColladaMatrix( Matrix4f mat )
    {
        // Uses the same column-wise order as fromColladaMatrixRotation but copies all sixteen
        // fields. m03, m13, m23 and m33 land in entries 12 to 15.
        buffer.put( mat.m00 );
        buffer.put( mat.m10 );
        buffer.put( mat.m20 );
        buffer.put( mat.m30 );
        buffer.put( mat.m01 );
        buffer.put( mat.m11 );
        buffer.put( mat.m21 );
        buffer.put( mat.m31 );
        buffer.put( mat.m02 );
        buffer.put( mat.m12 );
        buffer.put( mat.m22 );
        buffer.put( mat.m32 );
        buffer.put( mat.m03 );
        buffer.put( mat.m13 );
        buffer.put( mat.m23 );
        buffer.put( mat.m33 );
        buffer.rewind();
        return this;
    }

    public final Matrix fromTransform( Transform tform )
    {
        // Delegates with scale 1, so the result is the rotation plus the translation.
        return fromTransformAndScale( tform, 1f );
    }

    public final Matrix fromTransformAndScale( Transform tform, float scale )
    {
        // Reads x, y and z from slots 0 to 2 and the scalar part from slot 3. The t* products are
        // the doubled terms of the unit-quaternion-to-rotation formula, so a quaternion that is
        // not unit length gives a matrix that is no longer a pure rotation.
        float[] quat = tform.rotation.getQuat();
        float qx = quat[ 0 ];
        float qy = quat[ 1 ];
        float qz = quat[ 2 ];
        float qs = quat[ 3 ];
        float tx = 2f * qx;
        float ty = 2f * qy;
        float tz = 2f * qz;
        float tsx = tx * qs;
        float tsy = ty * qs;
        float tsz = tz * qs;
        float txx = tx * qx;
        float txy = ty * qx;
        float txz = tz * qx;
        float tyy = ty * qy;
        float tyz = tz * qy;
        float tzz = tz * qz;

        // Each of the three rotation columns is multiplied by scale, but the translation in
        // entries 12 to 14 is not. With the identity quaternion (0, 0, 0, 1) every t* term is 0,
        // which leaves scale on the diagonal.
        buffer.put( ( 1f - ( tyy + tzz ) ) * scale );
        buffer.put( ( txy + tsz ) * scale );
        buffer.put( ( txz - tsy ) * scale );
        buffer.put( 0 );
        buffer.put( ( txy - tsz ) * scale );
        buffer.put( ( 1f - ( txx + tzz ) ) * scale );
        buffer.put( ( tyz + tsx ) * scale );
        buffer.put( 0 );
        buffer.put( ( txz + tsy ) * scale );
        buffer.put( ( tyz - tsx ) * scale );
        buffer.put( ( 1f - ( txx + tyy ) ) * scale );
        buffer.put( 0 );
        buffer.put( tform.translation.x );
        buffer.put( tform.translation.y );
        buffer.put( tform.translation.z );
        buffer.put( 1 );

        buffer.rewind();
        return this;
    }

    /**
     * Builds a matrix from the quaternion rotation and translation of a transform, with per-axis scale.
     */
    public final Matrix fromTransformAndNonUniformScale( Transform tform, float scaleX, float scaleY, float scaleZ )
    {
        // Uses the same quaternion terms as fromTransformAndScale; only the way the scale factors
        // are applied differs.
        float[] quat = tform.rotation.getQuat();
        float qx = quat[ 0 ];
        float qy = quat[ 1 ];
        float qz = quat[ 2 ];
        float qs = quat[ 3 ];
        float tx = 2f * qx;
        float ty = 2f * qy;
        float tz = 2f * qz;
        float tsx = tx * qs;
        float tsy = ty * qs;
        float tsz = tz * qs;
        float txx = tx * qx;
        float txy = ty * qx;
        float txz = tz * qx;
        float tyy = ty * qy;
        float tyz = tz * qy;
        float tzz = tz * qz;

        // Here each row gets one factor: entries 0, 4 and 8 use scaleX, entries 1, 5 and 9 use
        // scaleY, and entries 2, 6 and 10 use scaleZ. The scale therefore acts along the world
        // axes after the rotation. fromTranslationRotationAndNonUniformScale instead scales each
        // column, which is along the rotated model axes.
        buffer.put( ( 1f - ( tyy + tzz ) ) * scaleX );
        buffer.put( ( txy + tsz ) * scaleY );
        buffer.put( ( txz - tsy ) * scaleZ );
        buffer.put( 0 );
        buffer.put( ( txy - tsz ) * scaleX );
        buffer.put( ( 1f - ( txx + tzz ) ) * scaleY );
        buffer.put( ( tyz + tsx ) * scaleZ );
        buffer.put( 0 );
        buffer.put( ( txz + tsy ) * scaleX );
        buffer.put( ( tyz - tsx ) * scaleY );
        buffer.put( ( 1f - ( txx + tyy ) ) * scaleZ );
        buffer.put( 0 );
        buffer.put( tform.translation.x );
        buffer.put( tform.translation.y );
        buffer.put( tform.translation.z );
        buffer.put( 1 );

        buffer.rewind();
        return this;
    }

    public final Matrix fromRotation( float rx, float ry, float rz )
    {
        // Uses zero translation and unit scale. The angles are radians because they go straight to
        // Math.cos and Math.sin.
        return fromTranslationRotationAndNonUniformScale( 0, 0, 0, rx, ry, rz, 1, 1, 1 );
    }

    public final Matrix fromTranslationRotation( float x, float y, float z, float rx, float ry, float rz )
    {
        return fromTranslationRotationAndNonUniformScale( x, y, z, rx, ry, rz, 1, 1, 1 );
    }

    /**
     * Builds a matrix with the given translation and per-axis scale, without rotation.
     */

    public final Matrix fromTranslationAndNonUniformScale( float x, float y, float z, float scaleX, float scaleY, float scaleZ )
    {
        // Overwrites all 16 entries, so no earlier rotation survives.
        buffer.put( scaleX );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( scaleY );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( 0 );
        buffer.put( scaleZ );
        buffer.put( 0 );
        buffer.put( x );
        buffer.put( y );
        buffer.put( z );
        buffer.put( 1 );

        buffer.rewind();
        return this;
    }

    public final Matrix fromTranslationRotationAndNonUniformScale( float x, float y, float z, float rx, float ry, float rz, float scaleX, float scaleY, float scaleZ )
    {
        // The angles are radians. The product is Rz(rz) · Ry(ry) · Rx(rx), so a vector is turned
        // about x first, then about y, then about z.
        float cr = (float)Math.cos( rx );
        float sr = (float)Math.sin( rx );
        float cp = (float)Math.cos( ry );
        float sp = (float)Math.sin( ry );
        float cy = (float)Math.cos( rz );
        float sy = (float)Math.sin( rz );

        float srsp = sr * sp;
        float crsp = cr * sp;

        // Each column is multiplied by its own axis scale, so scaling happens along the model axes
        // before rotation. For example, rz = pi/2 with rx = ry = 0 gives column 0 = (0, scaleX,
        // 0), which turns the model x axis onto world y.
        buffer.put( cp * cy * scaleX );
        buffer.put( cp * sy * scaleX );
        buffer.put( -sp * scaleX );
        buffer.put( 0 );
        buffer.put( ( srsp * cy - cr * sy ) * scaleY );
        buffer.put( ( srsp * sy + cr * cy ) * scaleY );
        buffer.put( sr * cp * scaleY );
        buffer.put( 0f );
        buffer.put( ( crsp * cy + sr * sy ) * scaleZ );
        buffer.put( ( crsp * sy - sr * cy ) * scaleZ );
        buffer.put( cr * cp * scaleZ );
        buffer.put( 0f );

        buffer.put( x );
        buffer.put( y );
        buffer.put( z );
        buffer.put( 1f );

        buffer.rewind();
        return this;
    }

// CHECKSTYLE:OFF

    /**
     * Multiplies m0 by m1 and stores the product in res.
     *
     * These are GL matrices, so multiply as column major, hence the
     * not so obvious loop ordering.
     *
     * @param m0 An OpenGL compatible matrix.
     * @param m1 An OpenGL compatible matrix.
     * @param res Result
     */
    public static Matrix mult( Matrix m0, Matrix m1, Matrix res )
    {
        // Entry j + 4i of res is the dot product of row j of m0 with column i of m1, so res = m0 ·
        // m1 and m1's transform is applied to a vector first. res is filled with relative puts
        // while m0 and m1 are still being read, so res must be a different object from both.
        FloatBuffer mb0 = m0.buffer;
        FloatBuffer mb1 = m1.buffer;
        FloatBuffer resb = res.buffer;
        for( int i = 0 ; i < 4 ; i++ )
        {
            int colmult = i * 4;
            for( int j = 0 ; j < 4 ; j++ )
            {
                resb.put( mb0.get( j + 0 ) * mb1.get( 0 + colmult ) +
                          mb0.get( j + 4 ) * mb1.get( 1 + colmult ) +
                          mb0.get( j + 8 ) * mb1.get( 2 + colmult ) +
                          mb0.get( j + 12 ) * mb1.get( 3 + colmult ) );
            }
        }
        resb.rewind();
        return res;
    }

    public final Matrix perspectiveProjectionPick( float x, float y, float pickwidth, float pickheight, float viewx, float viewy, float viewwidth, float viewheight, float fov, float near, float far )
    {
        // sx and sy enlarge the pick rectangle until it spans the whole view, and tx and ty move
        // the pick point to the centre of clip space. For example, viewx = 0, viewwidth = 800 and
        // pickwidth = 4 give sx = 200, and x = 400 gives tx = (800 + 2 * (0 - 400)) / 4 = 0.
        float sx = viewwidth / pickwidth;
        float sy = viewheight / pickheight;
        float tx = ( viewwidth + 2.0f * ( viewx - x ) ) / pickwidth;
        float ty = ( viewheight + 2.0f * ( viewy - y ) ) / pickheight;

        Matrix pick = new Matrix();
        pick.buffer.put( sx );
        pick.buffer.put( 0 );
        pick.buffer.put( 0 );
        pick.buffer.put( 0 );
        pick.buffer.put( 0 );
        pick.buffer.put( sy );
        pick.buffer.put( 0 );
        pick.buffer.put( 0 );
        pick.buffer.put( 0 );
        pick.buffer.put( 0 );
        pick.buffer.put( 1 );
        pick.buffer.put( 0 );
        pick.buffer.put( tx );
        pick.buffer.put( ty );
        pick.buffer.put( 0 );
        pick.buffer.put( 1 );
        pick.buffer.rewind();

        // The aspect ratio comes from the full view, not from the pick region. Both temporaries
        // are deleted right after mult writes into this, so their native buffers are freed without
        // waiting for finalize.
        Matrix proj = new Matrix();
        proj.perspectiveProjection( viewwidth / viewheight, fov, near, far );
        Matrix.mult( pick, proj, this );
        pick.delete();
        proj.delete();
        return this;
    }

    public final Matrix perspectiveProjection( float aspect, float verticalfov, float near, float far )
    {
        // verticalfov is in degrees, and height and width are the full extents of the near plane,
        // so 2 * near / height equals 1 / tan(fov / 2). For example, fov 90 and aspect 2 give
        // height = 2 * near and width = 4 * near, so entry 5 is 1 and entry 0 is 0.5.
        final float a = (float)Math.tan( Math.toRadians( verticalfov ) * 0.5 );
        float height = near * a;
        height *= 2;
        float width = height * aspect;

        // Calling identity first clears the off-diagonal entries, so only six entries need to be
        // written.
        identity();
        buffer.put( 0, 2 * near / width );
        buffer.put( 5, 2 * near / height );
        buffer.put( 10, -( far + near ) / ( far - near ) );
        // Entry 11 is row 3, column 2, so it copies -z into w for the perspective divide. That is
        // why entry 15 becomes 0.
        buffer.put( 11, -1.0f );
        buffer.put( 14, -2 * near * far / ( far - near ) );
        buffer.put( 15, 0 );

        buffer.rewind();
        return this;
    }

    public final Matrix orthoProjection( float left, float right, float top, float bottom, float near, float far )
    {
        // Maps left..right to -1..1. For left 0 and right 800, entry 0 is 1/400 and entry 12 is
        // -1, so x = 0 lands at -1 and x = 800 at 1. With top 0 and bottom 600, entry 5 is -1/300
        // and entry 13 is 1, which sends y = 0 to +1.
        identity();

        buffer.put( 0, 2.0f / ( right - left ) );
        buffer.put( 5, 2.0f / ( top - bottom ) );
        // With entry 10 at +2 / (far - near) and entry 14 at -(far + near) / (far - near), z =
        // near maps to -1 and z = far maps to +1.
        buffer.put( 10, 2.0f / ( far - near ) );

        buffer.put( 12, ( left + right ) / ( left - right ) );
        buffer.put( 13, ( top + bottom ) / ( bottom - top ) );
        buffer.put( 14, -( far + near ) / ( far - near ) );
        buffer.put( 15, 1 );

        buffer.rewind();
        return this;
    }

    public final Matrix scaleAndTranslate2D( float x, float y, float width, float height )
    {
        // Writes only the diagonal and entries 12, 13 and 15. Every other entry, including 14,
        // keeps its old value, so the matrix should start as identity to get a pure
        // scale-and-offset result.
        buffer.put( 0, width );
        buffer.put( 5, height );
        buffer.put( 10, 1 );

        buffer.put( 12, x );
        buffer.put( 13, y );
        buffer.put( 15, 1 );
        buffer.rewind();
        return this;
    }

    // MODIFY
    public Matrix setAxisX( float x, float y, float z )
    {
        // Overwrites the x, y and z of column 0 only; entry 3 and the other columns are kept.
        // Absolute puts do not move the position, so no rewind is needed here or in the two
        // methods below.
        buffer.put( 0, x );
        buffer.put( 1, y );
        buffer.put( 2, z );
        return this;
    }

    public Matrix setAxisY( float x, float y, float z )
    {
        // Column 1, entries 4 to 6.
        buffer.put( 4, x );
        buffer.put( 5, y );
        buffer.put( 6, z );
        return this;
    }

    public Matrix setAxisZ( float x, float y, float z )
    {
        // Column 2, entries 8 to 10.
        buffer.put( 8, x );
        buffer.put( 9, y );
        buffer.put( 10, z );
        return this;
    }

    public Matrix scale( float scale )
    {
        // Multiplies only the upper 3x3. The translation column and the bottom row are untouched,
        // so the matrix scales about its own origin and keeps its position.
        buffer.put( 0, buffer.get( 0 ) * scale );
        buffer.put( 1, buffer.get( 1 ) * scale );
        buffer.put( 2, buffer.get( 2 ) * scale );
        buffer.put( 4, buffer.get( 4 ) * scale );
        buffer.put( 5, buffer.get( 5 ) * scale );
        buffer.put( 6, buffer.get( 6 ) * scale );
        buffer.put( 8, buffer.get( 8 ) * scale );
        buffer.put( 9, buffer.get( 9 ) * scale );
        buffer.put( 10, buffer.get( 10 ) * scale );
        return this;
    }

    public Matrix scaleNonUniform( float scaleX, float scaleY, float scaleZ )
    {
        // Each column gets its own factor, which is the same as multiplying on the right by a
        // diagonal scale matrix. The scale therefore acts along the matrix's local axes.
        buffer.put( 0, buffer.get( 0 ) * scaleX );
        buffer.put( 1, buffer.get( 1 ) * scaleX );
        buffer.put( 2, buffer.get( 2 ) * scaleX );
        buffer.put( 4, buffer.get( 4 ) * scaleY );
        buffer.put( 5, buffer.get( 5 ) * scaleY );
        buffer.put( 6, buffer.get( 6 ) * scaleY );
        buffer.put( 8, buffer.get( 8 ) * scaleZ );
        buffer.put( 9, buffer.get( 9 ) * scaleZ );
        buffer.put( 10, buffer.get( 10 ) * scaleZ );
        return this;
    }
// CHECKSTYLE:ON

    public static Matrix createIdentity()
    {
        // Allocates a new buffer on each call, unlike staticIdentity.
        return new Matrix( identityArray );
    }
    
    public static Matrix staticIdentity()
    {
        // Returns the shared identityMatrix. A change made through it, such as set or scale, is
        // seen by every other caller of staticIdentity.
        return identityMatrix;
    }

    public void getTranslation( Vector3f trn )
    {
        // Reads column 3 with absolute gets. trn is overwritten and the matrix is left unchanged.
        trn.x = buffer.get( 12 );
        trn.y = buffer.get( 13 );
        trn.z = buffer.get( 14 );
        buffer.rewind();
    }

    public void transformInPlace( Vector3f vec )
    {
        // Treats vec as a point with w = 1, so column 3 adds the translation. Row 3 is never read,
        // so there is no perspective divide. The results are held in locals because each line
        // still needs the original vec.x, vec.y and vec.z.
        float x = buffer.get( 0 ) * vec.x + buffer.get( 4 ) * vec.y + buffer.get( 8 ) * vec.z + buffer.get( 12 );

        float y = buffer.get( 1 ) * vec.x + buffer.get( 5 ) * vec.y + buffer.get( 9 ) * vec.z + buffer.get( 13 );

        float z = buffer.get( 2 ) * vec.x + buffer.get( 6 ) * vec.y + buffer.get( 10 ) * vec.z + buffer.get( 14 );
        vec.x = x;
        vec.y = y;
        vec.z = z;
    }

    public void rotateInPlace( Vector3f vec )
    {
        // Works like transformInPlace but with w = 0. Only the upper 3x3 is applied, so the
        // translation is skipped while any scale in those entries still applies.
        float x = buffer.get( 0 ) * vec.x + buffer.get( 4 ) * vec.y + buffer.get( 8 ) * vec.z;
        float y = buffer.get( 1 ) * vec.x + buffer.get( 5 ) * vec.y + buffer.get( 9 ) * vec.z;
        float z = buffer.get( 2 ) * vec.x + buffer.get( 6 ) * vec.y + buffer.get( 10 ) * vec.z;
        vec.x = x;
        vec.y = y;
        vec.z = z;
    }

// CHECKSTYLE:OFF
    @Override
    public void finalize() throws Throwable
    {
        // Frees the native buffer when the matrix is collected if delete was not called. After an
        // explicit delete the field is null, and nothing is freed again.
        delete();
        super.finalize();
    }
// CHECKSTYLE:ON

	public Matrix fromMatrix4f(javax.vecmath.Matrix4f mat) {
        // javax.vecmath fields mRC are row R, column C. Reading m00, m10, m20 and m30 first
        // therefore fills column 0, which turns the row-major fields into this class's
        // column-major layout. m03, m13 and m23 become the translation.
        buffer.put( mat.m00 );
        buffer.put( mat.m10 );
        buffer.put( mat.m20 );
        buffer.put( mat.m30 );
        buffer.put( mat.m01 );
        buffer.put( mat.m11 );
        buffer.put( mat.m21 );
        buffer.put( mat.m31 );
        buffer.put( mat.m02 );
        buffer.put( mat.m12 );
        buffer.put( mat.m22 );
        buffer.put( mat.m32 );
        buffer.put( mat.m03 );
        buffer.put( mat.m13 );
        buffer.put( mat.m23 );
        buffer.put( mat.m33 );
        buffer.rewind();
        return this;
	}
}
