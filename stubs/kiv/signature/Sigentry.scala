// Stand-in for KIV (the theorem prover): an entry of a signature.
package kiv.signature

trait Sigentry
